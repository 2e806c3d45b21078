/*
 * Starts the watch's MainActivity under Robolectric, runs the services it starts and any sync job
 * it schedules, then saves the screen as an image with its texts printed.
 */
package dev.watchapp

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The watch app's start: mvn test -Dtest=WatchAppStart */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatchAppStart {
    @Test
    fun start() {
        val host = Host()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.runServices()
        if (host.pendingSyncJob() != null) host.runSyncJob()
        showScreen(activity, "watch-start")
        host.stopAll()
    }
}
