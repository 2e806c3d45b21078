/*
 * Keeps motion sets in a SQLite table and monitoring flags, error messages, a source ID and a
 * queue timestamp in SharedPreferences. A set is inserted unfinished by saveSet, rewritten by
 * later saveSet calls with the returned id, and closed by finishSet; recoverInterrupted closes any
 * rows left open. Finished rows with pending = 1 are read by pendingSets and cleared one by one
 * with markQueued. markAllPending flags every finished row again and bumps a process-wide
 * revision, so a markQueued call that carries an older revision is skipped.
 */
package dev.watchapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import dev.watchapp.shared.SyncedSet

import java.util.UUID

/**
 * onUpgrade accepts only the step from 1 to 2, so raising this value needs a new branch there.
 */
private const val DB_VERSION = 2

/**
 * Integer division truncates, for example 2_999_999 ns becomes 2 ms.
 */
private const val NS_PER_MS = 1_000_000L

class RecordStore(context: Context) : SQLiteOpenHelper(context.applicationContext, "motion.db", null, DB_VERSION) {
    private val prefs = context.applicationContext.getSharedPreferences("monitor", Context.MODE_PRIVATE)
    override fun onCreate(conn: SQLiteDatabase) {
        // A set with fewer than 3 reps fails the CHECK on insert or update. New rows start with
        // pending = 1 through the default.
        conn.execSQL("""
            CREATE TABLE motion_sets (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                started_at_ms INTEGER NOT NULL,
                duration_ms INTEGER NOT NULL CHECK (duration_ms >= 0),
                rest_before_ms INTEGER NOT NULL CHECK (rest_before_ms >= 0),
                reps INTEGER NOT NULL CHECK (reps >= 3),
                finished INTEGER NOT NULL CHECK (finished IN (0, 1)),
                interrupted INTEGER NOT NULL CHECK (interrupted IN (0, 1)),
                pending INTEGER NOT NULL DEFAULT 1 CHECK (pending IN (0, 1))
            )
        """.trimIndent())
    }

    override fun onUpgrade(conn: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Rows that already exist get pending = 1 from the default, so every finished set from
        // version 1 is offered for sync again.
        if (oldVersion == 1 && newVersion == 2) {
            conn.execSQL("ALTER TABLE motion_sets ADD COLUMN pending INTEGER NOT NULL DEFAULT 1 CHECK (pending IN (0, 1))")
        } else {
            // Any other version pair, including a downgrade, throws and the database is not
            // opened.
            error("Database migration is required: $oldVersion -> $newVersion")
        }
    }

    fun isEnabled(): Boolean =
        prefs.getBoolean("enabled", false)

    fun setEnabled(enabled: Boolean) {
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs.edit().putBoolean("enabled", enabled).commit()) {
            "감지 설정 저장에 실패했어요."
        }
    }

    fun isCaptureEnabled(): Boolean =
        prefs.getBoolean("capture", false)

    fun setCaptureEnabled(enabled: Boolean) {
        check(prefs.edit().putBoolean("capture", enabled).commit()) { "센서 기록 설정 저장에 실패했어요." }
    }

    fun getCaptureError(): String? =
        prefs.getString("capture_error", null)

    fun setCaptureError(error: String?) {
        // A null message removes the key, so getCaptureError returns null again.
        check(prefs.edit().apply {
            if (error == null) remove("capture_error") else putString("capture_error", error)
        }.commit()) { "센서 기록 오류 상태 저장에 실패했어요." }
    }

    fun getSource(): String {
        // sourceLock lives in the companion, so two instances cannot each create and store a
        // different ID.
        return synchronized(sourceLock) {
            prefs.getString("source", null)?.also {
                // The stored value must match its own UUID round trip, so an uppercase or
                // malformed ID throws instead of being replaced.
                require(it.length == 36 && UUID.fromString(it).toString() == it) {
                    "워치 기록 출처 ID가 올바르지 않아요."
                }
            } ?: UUID.randomUUID().toString().also {
                check(prefs.edit().putString("source", it).commit()) {
                    "워치 기록 출처 ID 저장에 실패했어요."
                }
            }
        }
    }

    /**
     * This marks every row left at finished = 0 as interrupted and pending, so it shows up in
     * recentSets and pendingSets.
     */
    fun recoverInterrupted() {
        val values = ContentValues().apply {
            put("finished", 1)
            put("interrupted", 1)
            put("pending", 1)
        }
        writableDatabase.update("motion_sets", values, "finished = 0", null)
    }

    /**
     * For example, startNs 1_000_000_000 and endNs 31_000_000_000 store duration_ms 30000.
     */
    fun saveSet(id: Long?, current: MotionSet, startedAtMs: Long): Long {
        val values = ContentValues().apply {
            put("duration_ms", (current.endNs - current.startNs) / NS_PER_MS)
            put("rest_before_ms", current.restBeforeNs / NS_PER_MS)
            put("reps", current.reps)
        }
        val conn = writableDatabase
        if (id != null) {
            val changed = conn.update("motion_sets", values, "id = ?", arrayOf(id.toString()))
            // An id with no matching row throws instead of falling through to an insert.
            check(changed == 1) { "진행 중인 세트 $id 를 찾을 수 없어요." }
            return id
        }
        // started_at_ms and the flags are written only on insert, so later updates keep the
        // original start time.
        values.put("started_at_ms", startedAtMs)
        values.put("finished", 0)
        values.put("interrupted", 0)
        // insertOrThrow returns the new row id and throws on a CHECK violation.
        return conn.insertOrThrow("motion_sets", null, values)
    }

    fun finishSet(id: Long, interrupted: Boolean) {
        val values = ContentValues().apply {
            put("finished", 1)
            put("interrupted", if (interrupted) 1 else 0)
            // pending is set to 1 again so the final values are offered to pendingSets.
            put("pending", 1)
        }
        val changed = writableDatabase.update("motion_sets", values, "id = ?", arrayOf(id.toString()))
        check(changed == 1) { "종료할 세트 $id 를 찾을 수 없어요." }
    }

    /**
     * Returns only finished sets, newest id first.
     */
    fun recentSets(limit: Int = 20): List<SetRecord> {
        require(limit > 0)
        return readableDatabase.rawQuery(
            """
            SELECT id, started_at_ms, duration_ms, rest_before_ms, reps, interrupted
            FROM motion_sets WHERE finished = 1 ORDER BY id DESC LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        ).use { cursor ->
            buildList {
                // Column indexes follow the SELECT order, and interrupted is stored as 0 or 1.
                while (cursor.moveToNext()) add(SetRecord(
                    cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
                    cursor.getLong(3), cursor.getInt(4), cursor.getInt(5) == 1
                ))
            }
        }
    }

    /**
     * The pair is (finished set count, total reps). COALESCE gives 0 instead of NULL when no set
     * is finished.
     */
    fun totals(): Pair<Int, Int> =
        readableDatabase.rawQuery(
            "SELECT COUNT(*), COALESCE(SUM(reps), 0) FROM motion_sets WHERE finished = 1",
            null
        ).use { check(it.moveToFirst()); it.getInt(0) to it.getInt(1) }

    fun pendingSets(limit: Int = 200): List<SyncedSet> {
        require(limit > 0)
        // This may create and store the source ID on first use.
        val source = getSource()
        // Oldest id first, so sync proceeds in insertion order.
        return readableDatabase.rawQuery(
            """
            SELECT id, started_at_ms, duration_ms, rest_before_ms, reps, interrupted
            FROM motion_sets WHERE finished = 1 AND pending = 1 ORDER BY id LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(SyncedSet(
                    source, cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
                    cursor.getLong(3), cursor.getInt(4), cursor.getInt(5) == 1
                ))
            }
        }
    }

    fun markQueued(id: Long) {
        synchronized(outboxLock) {
            val updated = ContentValues().apply { put("pending", 0) }
            val changed = writableDatabase.update(
                "motion_sets", updated, "id = ? AND finished = 1", arrayOf(id.toString())
            )
            // Throws when the row is missing or not yet finished.
            check(changed == 1) { "전송 대기열에 등록할 세트 $id 를 찾을 수 없어요." }
        }
    }

    // Skips the mark when markAllPending ran after the caller read the revision.
    internal fun markQueued(id: Long, revision: Long): Boolean = synchronized(outboxLock) {
        // The check and the mark run under the same lock as markAllPending, and the nested
        // synchronized on outboxLock is reentrant.
        if (revision != outboxRevision) return false
        markQueued(id)
        true
    }

    fun markAllPending() {
        synchronized(outboxLock) {
            val values = ContentValues().apply { put("pending", 1) }
            writableDatabase.update("motion_sets", values, "finished = 1", null)
            // The increment happens after the update, under the lock, so a stale markQueued cannot
            // undo this reset.
            outboxRevision++
        }
    }

    /**
     * A caller reads this before pendingSets and passes it back to markQueued.
     */
    internal fun getSyncRevision(): Long = synchronized(outboxLock) { outboxRevision }

    fun pendingCount(): Int =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM motion_sets WHERE finished = 1 AND pending = 1",
            null
        ).use { cursor -> check(cursor.moveToFirst()); cursor.getInt(0) }

    fun getSyncError(): String? = prefs.getString("sync_error", null)

    fun setSyncError(message: String?) {
        check(prefs.edit().apply {
            if (message == null) remove("sync_error") else putString("sync_error", message)
        }.commit()) { "동기화 오류 저장에 실패했어요." }
    }

    /**
     * 0 means no time was stored, since the setter rejects values that are not positive.
     */
    fun getLastQueuedAtMs(): Long = prefs.getLong("last_queued_at_ms", 0L)

    fun setLastQueuedAtMs(timeMs: Long) {
        require(timeMs > 0)
        check(prefs.edit().putLong("last_queued_at_ms", timeMs).commit()) {
            "전송 대기열 등록 시각 저장에 실패했어요."
        }
    }

    /**
     * These are shared by every instance in the process. outboxRevision is not persisted and
     * restarts at 0.
     */
    companion object {
        private val sourceLock = Any()
        private val outboxLock = Any()
        private var outboxRevision = 0L
    }
}
