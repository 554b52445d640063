/*
 * Drives the Run button. It must send nothing while no script is open. Once a script is open, it
 * sends the editor's text with a language and the input lines as type 0, shows the phone's answer
 * and saves the input beside the script. Failures must show Run failed with the exception's class
 * in the exception editor: at once for a malformed address, later for a refused connection.
 */
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RunTest : FrameTest() {
    @Test
    fun `Run sends the open script with its language and input lines and shows the answer`() {
        extension(dir, "demo")
        MockWebServer().use { phone ->
            phone.enqueue(MockResponse().setBody("js answer"))
            phone.enqueue(MockResponse().setBody("lua answer"))
            val frame = start()
            val (input, code, result) = frame.areas
            edt { frame.ip.text = phone.url("/").toString() }
            // No script is open yet, so this Run must send nothing; the requestCount of 1 below
            // confirms it.
            frame.click("Run")
            frame.select("demo", "src", "toc.js")
            edt { input.text = "one\ntwo"; code.text = "edited()" }
            frame.click("Run")
            val run = phone.sent()!!
            assertEquals(1, phone.requestCount)
            assertEquals(0, run.getInt("type"))
            assertEquals("javascript", run.getString("language"))
            // The edited editor text is sent, not the file's "return 1".
            assertEquals("edited()", run.getString("script"))
            assertEquals(listOf("one", "two"), run.getJSONArray("input").toList())
            waitFor { result.text == "js answer" }
            assertEquals("js answer", result.text)
            // The input is saved in src/test.json under the script's file name.
            assertEquals("one\ntwo", JSONObject(File(dir, "demo/src/test.json").readText()).getString("toc.js"))
            frame.select("demo", "src", "x.lua")
            frame.click("Run")
            // lua even though plugin.json names javascript, so the chosen file decides the
            // language.
            assertEquals("lua", phone.sent()!!.getString("language"))
            waitFor { result.text == "lua answer" }
        }
    }

    @Test
    fun `Run with an address lacking its scheme or nothing listening shows Run failed and the exception`() {
        extension(dir, "demo")
        // Starting and closing a server yields a well-formed address with nothing listening on it.
        val url = MockWebServer().use { it.start(); it.url("/").toString() }
        val frame = start()
        val (_, _, result, _, exception) = frame.areas
        edt { frame.ip.text = url.removePrefix("http://") }
        frame.select("demo", "src", "toc.js")
        frame.click("Run")
        assertEquals("Run failed", result.text)
        assertTrue(exception.text.contains("IllegalArgumentException"))
        // With the scheme back, the request is sent but refused, and the ConnectException is
        // reported after click returns.
        edt { frame.ip.text = url }
        frame.click("Run")
        waitFor { result.text == "Run failed" }
        assertEquals("Run failed", result.text)
        assertTrue(exception.text.contains("ConnectException"))
    }
}
