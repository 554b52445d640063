/*
 * Checks the tree main builds from the working folder: a root labelled Extensions, top-level
 * folders ordered newest first with hidden ones left out, and files and folders listed down to the
 * third level.
 */
import java.io.File
import javax.swing.tree.TreeNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StartTest : FrameTest() {
    @Test
    fun `the tree lists entries newest first, skips hidden ones and reads three levels`() {
        extension(dir, "old").setLastModified(1_000_000)
        File(extension(dir, "new"), "src/lib").mkdir()
        // Set last so no later write changes it; new (2,000,000 ms) is newer than old (1,000,000
        // ms) and must come first.
        File(dir, "new").setLastModified(2_000_000)
        // Its name starts with a dot, and it must not appear among the root's children.
        File(dir, ".hidden").mkdir()
        val frame = start()
        val root = frame.tree.model.root as TreeNode
        assertEquals("Extensions", root.toString())
        assertEquals(listOf("new", "old"), root.children().toList().map { it.toString() })
        val src = frame.path("new", "src").lastPathComponent as TreeNode
        // Sorted because only membership matters here, not order.
        assertEquals(listOf("lib", "notes.txt", "toc.js", "x.lua"), src.children().toList().map { it.toString() }.sorted())
        // lib is the third level (new, src, lib) and is listed with no children.
        assertEquals(0, src.children().toList().single { it.toString() == "lib" }.childCount)
    }
}
