/*
 * Keeps the phone's SQLite copy of synced sets, the labels the user attaches to them and one sync
 * status row, and turns them into day views and a JSON export. Writers update a row first and
 * insert only when nothing matched, inside a transaction. Day readers get a start and end from
 * DayWindow and treat them as a half-open range on started_at_ms. Labels share the (source, id)
 * key of sets, and because onConfigure enables foreign keys, a label can only point at a stored
 * set. The status table gets its one row, id 1, in onCreate, and every status read and write
 * targets that row.
 */
package dev.watchapp.mobile

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import dev.watchapp.shared.DayWindow
import dev.watchapp.shared.SyncedSet
import java.io.Closeable
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

class HistoryStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE, null, DATABASE_VERSION),
    Closeable {
    /**
     * Stores a batch of received sets in one transaction and marks the sync as healthy. A set
     * whose (source, id) already exists is overwritten, so a set received again replaces the
     * stored one. receivedAtMs must be positive; zero or less throws IllegalArgumentException
     * before the database is touched.
     */
    fun upsert(records: List<SyncedSet>, receivedAtMs: Long = System.currentTimeMillis()) {
        require(receivedAtMs > 0) { "The receive timestamp must be positive" }
        val database = writableDatabase
        database.beginTransaction()
        try {
            records.forEach { record ->
                val values = record.recordValues()
                // Update first, then insert only if no row matched. Both steps go by the primary
                // key, so each set keeps exactly one row however often it arrives.
                val updated = database.update(
                    SETS,
                    values,
                    "source = ? AND id = ?",
                    arrayOf(record.source, record.id.toString()),
                )
                if (updated == 0) {
                    database.insertOrThrow(SETS, null, values)
                }
            }
            // This runs in the same transaction as the set writes, so the status changes only if
            // the whole batch was stored.
            database.update(SYNC_STATUS, ContentValues().apply {
                putNull(ERROR)
                // An empty batch still clears the error but leaves the last receive time and the
                // message alone. For example, upsert(emptyList()) after an earlier sync keeps
                // showing that earlier time.
                if (records.isNotEmpty()) {
                    put(LAST_RECEIVED_MS, receivedAtMs)
                    putNull(MESSAGE)
                }
            }, "id = 1", null)
            database.setTransactionSuccessful()
        } finally {
            // If anything above threw, setTransactionSuccessful was never reached, so this rolls
            // back every set in the batch together with the status change.
            database.endTransaction()
        }
    }

    /**
     * Returns the sets that started inside the day that DayWindow gives for this date and zone,
     * ordered by start time, then source, then id. A day with no sets gives an empty list.
     */
    fun recordsForDay(date: LocalDate, zone: ZoneId): List<SyncedSet> {
        val (start, end) = DayWindow.forDate(date, zone)
        val records = mutableListOf<SyncedSet>()
        readableDatabase.query(
            SETS,
            RECORD_COLUMNS,
            "$STARTED_AT_MS >= ? AND $STARTED_AT_MS < ?",
            arrayOf(start.toString(), end.toString()),
            null,
            null,
            "$STARTED_AT_MS ASC, source ASC, id ASC",
        ).use { cursor ->
            while (cursor.moveToNext()) records.add(cursor.readRecord())
        }
        return records
    }

    /**
     * COUNT(*) always yields exactly one row, even on an empty table, so the check only guards
     * against a broken cursor.
     */
    fun recordCount(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM $SETS", null).use {
        check(it.moveToFirst()) { "The record count query returned no row" }
        it.getInt(0)
    }

    /**
     * Reads the single status row. A null last_received_ms means nothing has been received yet and
     * maps to a null lastReceivedMs.
     */
    fun status(): SyncStatus = readableDatabase.query(
        SYNC_STATUS,
        arrayOf(LAST_RECEIVED_MS, ERROR, MESSAGE),
        "id = 1",
        null,
        null,
        null,
        null,
    ).use {
        // The row seeded in onCreate is expected to exist, so a missing row throws
        // IllegalStateException here.
        check(it.moveToFirst()) { "The sync status row is missing" }
        SyncStatus(
            lastReceivedMs = if (it.isNull(0)) null else it.getLong(0),
            error = it.getString(1),
            message = it.getString(2),
        )
    }

    /**
     * Writes only the error column and leaves the receive time and message as they are. A blank
     * message throws before anything is written.
     */
    fun setError(message: String) {
        require(message.isNotBlank()) { "A sync error must describe its cause" }
        writableDatabase.update(
            SYNC_STATUS,
            ContentValues().apply { put(ERROR, message) },
            "id = 1",
            null,
        )
    }

    /**
     * Clears only the error column, which is the same change a successful upsert makes.
     */
    fun clearError() {
        writableDatabase.update(
            SYNC_STATUS,
            ContentValues().apply { putNull(ERROR) },
            "id = 1",
            null,
        )
    }

    /**
     * A null message is stored as SQL NULL, and the status screen then shows its waiting text.
     */
    fun setMessage(message: String?) {
        writableDatabase.update(
            SYNC_STATUS,
            ContentValues().apply {
                if (message == null) putNull(MESSAGE) else put(MESSAGE, message)
            },
            "id = 1",
            null,
        )
    }

    /**
     * Stores the user's label for one set, or removes it when the label is empty. id and
     * updatedAtMs must both be positive. The (source, id) pair must already be in sets, otherwise
     * the foreign key makes the insert throw.
     */
    fun saveLabel(
        source: String,
        id: Long,
        label: SetLabel,
        updatedAtMs: Long = System.currentTimeMillis(),
    ) {
        require(id > 0 && updatedAtMs > 0) { "The set identity and label timestamp must be positive" }
        // An empty label is never stored as a row, so every row in labels carries at least one
        // value.
        if (label.isEmpty) {
            removeLabel(source, id)
            return
        }
        val values = ContentValues().apply {
            put(SOURCE, source)
            put("id", id)
            put("exercise", label.exercise)
            put("weight_kg", label.weightKg)
            put("weight_basis", label.weightBasis?.key)
            put("actual_reps", label.actualReps)
            put("rpe", label.rpe)
            // The nullable Boolean is stored as 1, 0 or NULL, which is what the column's CHECK
            // allows.
            put("false_positive", label.falsePositive?.let { if (it) 1 else 0 })
            put("updated_at_ms", updatedAtMs)
        }
        val database = writableDatabase
        database.beginTransaction()
        // Same update-then-insert pattern as upsert, with a transaction so the pair of statements
        // acts as one write.
        try {
            val updated = database.update(
                LABELS,
                values,
                "$SOURCE = ? AND id = ?",
                arrayOf(source, id.toString()),
            )
            if (updated == 0) database.insertOrThrow(LABELS, null, values)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    fun removeLabel(source: String, id: Long) {
        writableDatabase.delete(
            LABELS,
            "$SOURCE = ? AND id = ?",
            arrayOf(source, id.toString()),
        )
    }

    /**
     * Returns the labels of the sets that started in the given day, keyed by (source, id). The
     * inner join drops labels whose set starts outside the window. Sets with no label have no
     * entry, so a lookup for them returns null.
     */
    fun labelsForDay(date: LocalDate, zone: ZoneId): Map<Pair<String, Long>, SetLabel> {
        val (start, end) = DayWindow.forDate(date, zone)
        val labels = LinkedHashMap<Pair<String, Long>, SetLabel>()
        readableDatabase.rawQuery(
            """
            SELECT labels.source, labels.id, exercise, weight_kg, weight_basis, actual_reps, rpe, false_positive
            FROM labels JOIN sets USING (source, id)
            WHERE $STARTED_AT_MS >= ? AND $STARTED_AT_MS < ?
            """.trimIndent(),
            arrayOf(start.toString(), end.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // readLabel(2) takes columns 2 to 7, which are exercise through false_positive in
                // this SELECT.
                labels[cursor.getString(0) to cursor.getLong(1)] = cursor.readLabel(2)
            }
        }
        return labels
    }

    /**
     * Builds the full export: every stored set, oldest first, each with its label or null. The
     * left join keeps sets that have no label. Column indexes below follow this SELECT: 0 to 6 are
     * the set, 7 to 12 the label fields and 13 the label's updated_at_ms.
     */
    fun exportJson(exportedAtMs: Long = System.currentTimeMillis()): JSONObject {
        require(exportedAtMs > 0) { "The export timestamp must be positive" }
        val records = JSONArray()
        readableDatabase.rawQuery(
            """
            SELECT sets.source, sets.id, started_at_ms, duration_ms, rest_before_ms, reps, interrupted,
                   exercise, weight_kg, weight_basis, actual_reps, rpe, false_positive, updated_at_ms
            FROM sets LEFT JOIN labels USING (source, id)
            ORDER BY started_at_ms ASC, sets.source ASC, sets.id ASC
            """.trimIndent(),
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // readRecord reads columns 0 to 6, which this SELECT lists in the same order as
                // RECORD_COLUMNS.
                val record = cursor.readRecord()
                records.put(JSONObject().apply {
                    put("source", record.source)
                    put("id", record.id)
                    put("started_at_ms", record.startedAtMs)
                    put("duration_ms", record.durationMs)
                    put("rest_before_ms", record.restBeforeMs)
                    put("detected_reps", record.reps)
                    put("interrupted", record.interrupted)
                    // updated_at_ms is NOT NULL in labels, so a NULL here can only come from the
                    // left join finding no label for this set.
                    if (cursor.isNull(13)) {
                        put("label", JSONObject.NULL)
                    } else {
                        val label = cursor.readLabel(7)
                        put("label", JSONObject().apply {
                            // Missing label fields are written as JSON null rather than left out,
                            // so every label object has the same keys.
                            put("exercise", label.exercise ?: JSONObject.NULL)
                            put("weight_kg", label.weightKg ?: JSONObject.NULL)
                            put("weight_basis", label.weightBasis?.key ?: JSONObject.NULL)
                            put("actual_reps", label.actualReps ?: JSONObject.NULL)
                            put("rpe", label.rpe ?: JSONObject.NULL)
                            put("false_positive", label.falsePositive ?: JSONObject.NULL)
                            put("updated_at_ms", cursor.getLong(13))
                        })
                    }
                })
            }
        }
        // The header states the units and that no raw sensor samples are included, so a reader can
        // interpret the records without this code.
        return JSONObject().apply {
            put("schema_version", 1)
            put("exported_at_ms", exportedAtMs)
            put("time_unit", "unix_epoch_ms")
            put("weight_unit", "kg")
            put("sensor_samples_included", false)
            put("records", records)
        }
    }

    /**
     * Foreign key enforcement is off by default in SQLite and applies per connection, so it is set
     * here, on every open, before any statement runs.
     */
    override fun onConfigure(database: SQLiteDatabase) {
        database.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Creates the schema for a new database. The CHECK constraints reject a set with a
     * non-positive id or start time, a negative duration or rest, fewer than 3 reps, or an
     * interrupted flag other than 0 or 1.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE $SETS (
                $SOURCE TEXT NOT NULL,
                id INTEGER NOT NULL CHECK (id > 0),
                $STARTED_AT_MS INTEGER NOT NULL CHECK ($STARTED_AT_MS > 0),
                duration_ms INTEGER NOT NULL CHECK (duration_ms >= 0),
                rest_before_ms INTEGER NOT NULL CHECK (rest_before_ms >= 0),
                reps INTEGER NOT NULL CHECK (reps >= 3),
                interrupted INTEGER NOT NULL CHECK (interrupted IN (0, 1)),
                PRIMARY KEY ($SOURCE, id)
            )
            """.trimIndent(),
        )
        // The index columns match the ORDER BY in recordsForDay, so the day range scan can also
        // return rows already sorted.
        database.execSQL("CREATE INDEX sets_by_start ON $SETS ($STARTED_AT_MS, $SOURCE, id)")
        database.execSQL(
            """
            CREATE TABLE $SYNC_STATUS (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                $LAST_RECEIVED_MS INTEGER,
                $ERROR TEXT,
                $MESSAGE TEXT
            )
            """.trimIndent(),
        )
        // Seeds the only status row. CHECK (id = 1) allows no other, and the status methods update
        // this row instead of inserting one.
        database.execSQL("INSERT INTO $SYNC_STATUS (id) VALUES (1)")
        createLabels(database)
    }

    /**
     * Creates the labels table. It is shared by onCreate and onUpgrade so both paths end with the
     * same definition. The last CHECK ties weight and basis together: both are set or both are
     * NULL. The value columns are nullable, so a label may carry only some of its fields.
     */
    private fun createLabels(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE $LABELS (
                $SOURCE TEXT NOT NULL,
                id INTEGER NOT NULL,
                exercise TEXT CHECK (exercise IS NULL OR length(trim(exercise)) > 0),
                weight_kg REAL CHECK (weight_kg IS NULL OR weight_kg > 0),
                weight_basis TEXT CHECK (weight_basis IN ('total', 'per_hand', 'machine_display')),
                actual_reps INTEGER CHECK (actual_reps IS NULL OR actual_reps > 0),
                rpe REAL CHECK (rpe IS NULL OR rpe BETWEEN 1 AND 10),
                false_positive INTEGER CHECK (false_positive IN (0, 1)),
                updated_at_ms INTEGER NOT NULL CHECK (updated_at_ms > 0),
                PRIMARY KEY ($SOURCE, id),
                FOREIGN KEY ($SOURCE, id) REFERENCES $SETS ($SOURCE, id),
                CHECK ((weight_kg IS NULL) = (weight_basis IS NULL))
            )
            """.trimIndent(),
        )
    }

    /**
     * Only the step from version 1 to DATABASE_VERSION (2) is handled, by adding the labels table.
     * Any other pair throws IllegalStateException, and opening the database then fails.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion != 1 || newVersion != DATABASE_VERSION) {
            error("A database migration is required from $oldVersion to $newVersion")
        }
        createLabels(database)
    }
}

private const val DATABASE = "phone_history.db"
private const val DATABASE_VERSION = 2
private const val SETS = "sets"
private const val SYNC_STATUS = "sync_status"
private const val LABELS = "labels"
private const val SOURCE = "source"

private const val STARTED_AT_MS = "started_at_ms"

private const val LAST_RECEIVED_MS = "last_received_ms"
private const val ERROR = "error"
private const val MESSAGE = "message"
/**
 * The column order here is the index order that readRecord expects.
 */
private val RECORD_COLUMNS = arrayOf(
    "source",
    "id",
    "started_at_ms",
    "duration_ms",
    "rest_before_ms",
    "reps",
    "interrupted",
)

/**
 * Maps a set to columns by name. interrupted is stored as 1 or 0 to meet its CHECK.
 */
private fun SyncedSet.recordValues(): ContentValues = ContentValues().apply {
    put("source", source)
    put("id", id)
    put("started_at_ms", startedAtMs)
    put("duration_ms", durationMs)
    put("rest_before_ms", restBeforeMs)
    put("reps", reps)
    put("interrupted", if (interrupted) 1 else 0)
}

/**
 * Reads columns 0 to 6 by position, so the query must select them in RECORD_COLUMNS order. The
 * interrupted flag is true only for a stored 1.
 */
private fun Cursor.readRecord() = SyncedSet(
    source = getString(0),
    id = getLong(1),
    startedAtMs = getLong(2),
    durationMs = getLong(3),
    restBeforeMs = getLong(4),
    reps = getInt(5),
    interrupted = getInt(6) == 1,
)

// Reads the six label columns starting at the given column index.
private fun Cursor.readLabel(start: Int): SetLabel = SetLabel(
    exercise = getString(start),
    weightKg = if (isNull(start + 1)) null else getDouble(start + 1),
    weightBasis = getString(start + 2)?.let { value -> WeightBasis.entries.single { it.key == value } },
    actualReps = if (isNull(start + 3)) null else getInt(start + 3),
    rpe = if (isNull(start + 4)) null else getDouble(start + 4),
    falsePositive = if (isNull(start + 5)) null else getInt(start + 5) == 1,
)
