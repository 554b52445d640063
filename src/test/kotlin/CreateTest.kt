/*
 * Checks the Create button end to end. With the demo folder's src selected, it must write
 * demo/plugin.zip holding plugin.json, icon.png and only the .js and .lua scripts. With a folder
 * that lacks icon.png, it must report failure.
 */
import java.io.File
import java.util.zip.ZipFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CreateTest : FrameTest() {
    @Test
    fun `Create packs plugin json, icon and the scripts of src, and fails without an icon`() {
        extension(dir, "demo")
        // The plain folder keeps plugin.json and src but loses its icon, which is what the second
        // Create must reject.
        File(extension(dir, "plain"), "icon.png").delete()
        val frame = start()
        val result = frame.areas[2]
        frame.select("demo", "src")
        frame.click("Create")
        assertEquals("Create successfully", result.text)
        val names = ZipFile(File(dir, "demo/plugin.zip")).use { zip -> zip.entries().toList().map { it.name } }
        // notes.txt is absent, so non-script files in src stay out of the archive; sorting makes
        // the check independent of entry order.
        assertEquals(listOf("icon.png", "plugin.json", "src/toc.js", "src/x.lua"), names.sorted())
        frame.select("plain")
        frame.click("Create")
        assertEquals("Create failed", result.text)
    }
}
