/*
 * Starts the phone's PhoneActivity under Robolectric, lets its services and executors finish, then
 * saves the screen as an image and prints its texts.
 */
package dev.watchapp.mobile

import dev.watchapp.Host
import dev.watchapp.showScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The phone app's start: mvn test -Dtest=PhoneAppStart */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneAppStart {
    @Test
    fun start() {
        val host = Host()
        val activity = Robolectric.buildActivity(PhoneActivity::class.java).setup().get()
        host.runServices()
        host.drain()
        showScreen(activity, "phone-start")
    }
}
