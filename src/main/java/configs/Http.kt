/*
 * Sends JSON requests to the backend over HttpURLConnection and reads the reply envelope. KueHttp
 * creates a KueRequest for the method and runs the caller's block to fill in url, data, synch and
 * the callbacks. It then calls send, which runs execute either inline or on a new thread and hands
 * the result to then or catch. Every request reads the shared serverUrl and the stored token when
 * it is sent.
 */
package configs

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.wao.common.BaseApplication
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The backend the code names; the camera.server setting (read by MyApplication) replaces every base URL. */
const val BACKEND_URL = "https://backend.example/"
/**
 * Set at start-up; when it is non-null it wins over both BACKEND_URL and any request's own
 * baseURL.
 */
var serverUrl: String? = null

fun backendUrl(): String = serverUrl ?: BACKEND_URL

/** Kue's HTTP client: `getHttp(kue).post { url = ..; data = ..; then { } }`. */
object KueHttp {
    fun post(block: KueRequest.() -> Unit): KueResponse? = KueRequest("POST").apply(block).send()

    fun get(block: KueRequest.() -> Unit): KueResponse? = KueRequest("GET").apply(block).send()
}

/**
 * One request. With synch = true it runs on the calling thread and post/get return the reply;
 * otherwise it runs on a worker thread, post/get return null and then/catch come on the main thread.
 */
class KueRequest(private val method: String) {
    @JvmField var url = ""
    @JvmField var baseURL = BACKEND_URL
    @JvmField var data: Map<String, Any?> = emptyMap()
    @JvmField var synch = false
    private var onThen: (KueResponse) -> Unit = {}
    private var onCatch: (Throwable) -> Unit = {}

    fun setUrl(url: String) { this.url = url }
    fun setData(data: Map<String, Any?>) { this.data = data }
    fun setSynch(synch: Boolean) { this.synch = synch }
    fun then(block: (KueResponse) -> Unit) { onThen = block }
    fun catch(block: (Throwable) -> Unit) { onCatch = block }

    internal fun send(): KueResponse? {
        // On the synchronous path, then or catch run on the caller's thread, and a failure returns
        // null instead of throwing.
        if (synch) return runCatching { execute() }.onSuccess(onThen).onFailure(onCatch).getOrNull()
        val main = Handler(Looper.getMainLooper())
        Thread {
            val result = runCatching { execute() }
            // Each asynchronous request gets its own thread, and the outcome comes back through a
            // main-looper Handler, so callbacks may touch views.
            main.post { result.onSuccess(onThen).onFailure(onCatch) }
        }.start()
        return null
    }

    private fun execute(): KueResponse {
        val conn = URL((serverUrl ?: baseURL) + url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            val token = TokenHelper.getToken(BaseApplication.app)
            if (token.isNotEmpty()) conn.setRequestProperty("Authorization", token)
            if (method == "POST") {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Only POST writes a body, with data turned into one JSON object; a GET sends no
                // body and ignores data.
                conn.outputStream.use { it.write(JSONObject(data).toString().toByteArray()) }
            }
            // Any status outside 200..299 becomes an IOException, which send passes to catch.
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode} ${conn.url}")
            return KueResponse(conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        } finally {
            conn.disconnect()
        }
    }
}

/** A reply: [data] is the raw body, an envelope {"data":…, "error_code":Int, "error_message":String}. */
class KueResponse(val data: String)

/**
 * Each accessor parses data again. A body that is not a JSON object throws JSONException, and a
 * missing error_code reads as -1.
 */
fun KueResponse.getErrorCode(): Int = JSONObject(data).optInt("error_code", -1)

fun KueResponse.getErrorMessage(): String = JSONObject(data).optString("error_message")

/** Parses the envelope's data into [clazz]. */
operator fun <T> KueResponse.get(clazz: Class<T>): T = Gson().fromJson(JSONObject(data).opt("data")?.toString(), clazz)
