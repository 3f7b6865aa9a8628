/*
 * Runs real Retrofit calls from RestClient against a local Backend, started for each test on a
 * free port. Each test checks which ResponseResolver callback a kind of reply reaches, and with
 * what status code. pointAt sends the app to a manual server URL through Prefs, so it must run
 * before RestClient builds a call. resolve turns the asynchronous enqueue into a blocking result.
 */
package com.obvalin.retrofit2

import android.os.Looper
import com.obvalin.AppTest
import com.obvalin.appdata.Codes
import com.obvalin.backend.Backend
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Paths

/** The app's RestClient and ResponseResolver against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class ResponseResolverTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun start() {
        // The seed file is looked for under the working directory first and then one level up, so
        // it is found from either folder.
        val seed = Paths.get("stubs/backend/seed.json").takeIf { Files.exists(it) } ?: Paths.get("../stubs/backend/seed.json")
        // Port 0 asks for any free port, and the URL is read back from the running server.
        backend = Backend.start(0, seed)
        pointAt(backend.url())
    }

    @After
    fun stop() = backend.stop()

    private fun pointAt(url: String) {
        Prefs.with(context).save("obvalin_app_mode", "MANUAL")
        Prefs.with(context).save("obvalin_app_manual_mode", url)
    }

    /** Enqueues the call as the app does and plays the main looper until a callback arrives. */
    private fun <T> resolve(call: Call<T>): Pair<T?, APIError<*>?> {
        var result: Pair<T?, APIError<*>?>? = null
        call.enqueue(object : ResponseResolver<T>(context) {
            override fun success(t: T) { result = Pair(t, null) }
            override fun failure(error: APIError<*>) { result = Pair(null, error) }
        })
        // Robolectric runs the main looper only when it is idled, so the loop idles it and sleeps
        // until a callback sets the result or ten seconds pass. If no callback arrives in time,
        // result stays null and the !! fails the test.
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!
    }

    private fun login(password: String) = RestClient.getApiInterface(context).fleetLogin(
        CommonParams.Builder().add("email", "agent@example.com").add("password", password).build().map)

    @Test
    fun aGoodReplyReachesSuccessAndARefusalReachesFailureWithTheServersMessage() {
        val (reply, _) = resolve(login("agent123"))
        assertEquals(200, reply!!.status)
        val (_, error) = resolve(login("wrong"))
        assertEquals(Codes.StatusCode.SHOW_ERROR_MESSAGE, Codes.StatusCode[error!!.statusCode])
        assertEquals("The email or password is not correct", error.message)
    }

    @Test
    fun aBadTokenReachesFailureWithInvalidAccessToken() {
        val call = RestClient.getApiInterface(context).viewTaskForDate(
            CommonParams.Builder().add("access_token", "not-a-token").add("date", "2026-01-01").build().map)
        val (_, error) = resolve(call)
        assertEquals(Codes.StatusCode.INVALID_ACCESS_TOKEN, Codes.StatusCode[error!!.statusCode])
    }

    @Test
    fun aRefusedConnectionReachesFailureWithNetworkError() {
        // Binding a socket to port 0 and closing it at once gives a port that nothing listens on,
        // so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        pointAt("http://127.0.0.1:$closedPort/")
        val (_, error) = resolve(login("agent123"))
        assertNotNull(error)
        assertEquals(Codes.StatusCode.NETWORK_ERROR, Codes.StatusCode[error!!.statusCode])
    }
}
