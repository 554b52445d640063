/*
 * Drives the Install button against a MockWebServer. The happy path checks that the request
 * carries type 1 and a plugin object built from plugin.json's metadata, the base64 icon and the
 * listed scripts. The failure path checks that a plugin.json missing keys stops the install before
 * any request is made.
 */
import java.io.File
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InstallTest : FrameTest() {
    @Test
    fun `Install sends the extension built from plugin json, its icon and its scripts`() {
        extension(dir, "demo")
        MockWebServer().use { phone ->
            phone.enqueue(MockResponse())
            val frame = start()
            edt { frame.ip.text = phone.url("/").toString() }
            frame.select("demo", "src", "x.lua")
            frame.click("Install")
            val request = phone.sent()!!
            // Type 1 marks an install; RunTest expects 0 for a run.
            assertEquals(1, request.getInt("type"))
            val plugin = JSONObject(request.getString("data"))
            // The id is "debug - " followed by the metadata source.
            assertEquals("debug - https://demo.test", plugin.getString("id"))
            assertEquals("Demo", plugin.getString("name"))
            assertEquals(3, plugin.getInt("version"))
            assertEquals("toc.js", plugin.getString("toc"))
            // Encoded without padding; three bytes make four characters, so padding would not show
            // here anyway.
            val icon = Base64.getEncoder().withoutPadding().encodeToString(byteArrayOf(1, 2, 3))
            assertEquals("data:image/*;base64,$icon", plugin.getString("icon"))
            // Only toc.js, the script named under script in plugin.json, is sent; x.lua in the
            // same folder is not.
            assertEquals(mapOf("toc.js" to "return 1"), JSONObject(plugin.getString("data")).toMap())
            // The result text appears after the phone answers, so it is polled rather than read at
            // once.
            waitFor { frame.areas[2].text == "Install successfully" }
            assertEquals("Install successfully", frame.areas[2].text)
        }
    }

    @Test
    fun `Install without a required key fails and sends nothing`() {
        // Unlike the demo plugin.json, this one has no source or regexp and an empty script
        // object.
        File(extension(dir, "demo"), "plugin.json").writeText("""{"metadata":{"name":"a","author":"b",
            "version":1,"language":"lua"},"script":{}}""")
        MockWebServer().use { phone ->
            val frame = start()
            edt { frame.ip.text = phone.url("/").toString() }
            frame.select("demo")
            frame.click("Install")
            // Read without waiting: the failure is shown before click returns.
            assertEquals("Install failed", frame.areas[2].text)
            assertEquals(0, phone.requestCount)
        }
    }
}
