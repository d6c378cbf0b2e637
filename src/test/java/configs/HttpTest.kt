/*
 * Exercises the request DSL from getHttp against the replacement server. A synch post runs on the
 * caller's thread and also returns its KueResponse. An async post returns null and calls then on
 * the main thread. A server error still reaches then, inside the envelope. A failed connection
 * goes to catch instead of then. Tokens are stored with TokenHelper before the calls that need
 * them.
 */
package configs

import android.os.Looper
import com.wao.common.BaseApplication
import com.wao.common.Kue
import entity.UserInfoEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppTest
import java.io.IOException
import java.net.ServerSocket

/** The HTTP DSL (getHttp(kue).post { }) against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class HttpTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppTest.startServer()
        }
    }

    /**
     * A getter, so every use calls getHttp(Kue.kue) again.
     */
    private val http get() = getHttp(Kue.kue)
    /**
     * True only when the current thread's looper is the main looper; the callbacks record it to
     * show which thread they ran on.
     */
    private fun onMain() = Looper.myLooper() == Looper.getMainLooper()

    @Test
    fun synchRepliesOnTheCallingThreadFromTheServerTheSettingNames() {
        val caller = Thread.currentThread()
        var thenThread: Thread? = null
        // UserInfoRepository's own base URL: the camera.server setting sends it to the replacement server
        val reply = http.post {
            baseURL = "https://backend.example/"
            url = "common/login/temp"
            data = mapOf("udi" to "http-synch")
            // With synch set, post blocks, and the reply reaches both then and the return value.
            synch = true
            then { thenThread = Thread.currentThread() }
        }!!
        assertSame(caller, thenThread)
        assertEquals(0, reply.getErrorCode())
        assertTrue(reply[UserInfoEntity::class.java].token.isNotEmpty())
    }

    @Test
    fun thenComesOnTheMainThreadWithTheTokenSentAndErrorsInTheEnvelope() {
        val login = http.post { url = "common/login/temp"; data = mapOf("udi" to "http-then"); synch = true }!![UserInfoEntity::class.java]
        TokenHelper.setToken(BaseApplication.app, login.token)
        var user: UserInfoEntity? = null
        var thenOnMain = false
        // Without synch, post returns null at once and the reply reaches only then.
        assertNull(http.post { url = "common/user"; then { thenOnMain = onMain(); user = it[UserInfoEntity::class.java] } })
        AppTest.waitFor { user != null }
        assertTrue(thenOnMain)
        // common/user knows the caller only by the Authorization header
        assertEquals(login.id, user!!.id)

        TokenHelper.setToken(BaseApplication.app, "unknown")
        var reply: KueResponse? = null
        http.post { url = "common/user"; then { reply = it } }
        AppTest.waitFor { reply != null }
        // An unknown token does not go to catch: then still runs, and the envelope carries the
        // error code 401 and the message.
        assertEquals(401, reply!!.getErrorCode())
        assertEquals("登录已失效，请重新登录", reply!!.getErrorMessage())
    }

    @Test
    fun connectionFailureGoesToCatchOnTheMainThread() {
        val saved = serverUrl
        // A port taken from a ServerSocket that is already closed has no listener, so the
        // connection is refused.
        serverUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        try {
            var error: Throwable? = null
            var catchOnMain = false
            var thenCalled = false
            http.post { url = "common/user"; then { thenCalled = true }; catch { catchOnMain = onMain(); error = it } }
            AppTest.waitFor { error != null }
            // then is skipped, and the IOException reaches catch on the main thread.
            assertTrue(error is IOException)
            assertTrue(catchOnMain)
            assertFalse(thenCalled)
            // A synch post that fails returns null rather than throwing.
            assertNull(http.post { url = "common/user"; synch = true })
        } finally {
            serverUrl = saved
        }
    }
}
