/*
 * Checks that state survives a restart: closing the window must persist the IP field and the
 * expanded tree rows, and a second start in the same folder must restore them. It also checks that
 * test.json and data.json stay out of the visible tree.
 */
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.WindowConstants
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RememberTest : FrameTest() {
    /**
     * Paths of expanded rows as strings such as "[Extensions, new]", read on the event thread.
     */
    private fun MainFrame.expanded() =
        edt { (0 until tree.rowCount).filter { tree.isExpanded(it) }.map { tree.getPathForRow(it).toString() } }

    @Test
    fun `closing saves the IP and expanded rows that the next start restores`() {
        extension(dir, "old").setLastModified(1_000_000)
        File(extension(dir, "new"), "src/test.json").writeText("{}")
        // Set after extension wrote its files, which would otherwise update the folder's time; new
        // is now newer than old.
        File(dir, "new").setLastModified(2_000_000)
        val frame = start()
        edt {
            frame.tree.expandPath(frame.path("new"))
            frame.tree.expandPath(frame.path("new", "src"))
            frame.ip.text = "http://127.0.0.1:8080"
            frame.tree.selectionPath = frame.path("new", "src", "toc.js")
            // With DISPOSE_ON_CLOSE the dispatched closing event only disposes this frame, leaving
            // the JVM running for the second start.
            frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING))
        }
        val again = start()
        assertEquals("http://127.0.0.1:8080", edt { again.ip.text })
        // Selecting toc.js expands nothing further, so exactly the root, new and new/src are
        // expected.
        assertEquals(listOf("[Extensions]", "[Extensions, new]", "[Extensions, new, src]"), again.expanded())
        val shown = edt { (0 until again.tree.rowCount).map { again.tree.getPathForRow(it).lastPathComponent.toString() } }
        assertTrue("data.json" !in shown && "test.json" !in shown, shown.toString())
    }
}
