/*
 * Shares one piece of state with the app, the camera.server system property, which must hold the
 * server's URL before the application reads it. Waiting alternates idling the main looper with
 * short sleeps.
 */
package testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import server.BackendServer

/**
 * Test support: the replacement server, started once and pointed at by the `camera.server` setting before the
 * application is created (call [startServer] from a @BeforeClass), and a wait that runs the main looper while
 * background requests finish.
 */
object AppTest {

    fun startServer(): String {
        val url = BackendServer.start()
        System.setProperty("camera.server", url)
        return url
    }

    /** Runs the main looper until [done] holds; fails after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Past the deadline, done() still gets one more idle and check before check throws
            // IllegalStateException.
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }
}
