/*
 * Drives the real Swing UI for tests: each FrameTest gets a temporary folder, start launches main
 * from it and records the new frame, and close disposes every recorded frame after the test.
 * Helpers find widgets by walking the component tree, select tree nodes by their labels, press
 * buttons, and poll for results that arrive after a click returns. Every touch of Swing state goes
 * through edt, which runs the block on the event thread and hands back its value or exception.
 * sent decodes the JSON carried by the next request a MockWebServer receives.
 */
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath
import okhttp3.mockwebserver.MockWebServer
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/**
 * invokeAndWait blocks until the block has run on the event thread. runCatching keeps the block's
 * exception, so getOrThrow rethrows it here unchanged instead of Swing wrapping it in
 * InvocationTargetException. It must not be called from the event thread itself, where
 * invokeAndWait throws.
 */
fun <T> edt(block: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

abstract class FrameTest {
    @TempDir
    lateinit var dir: File
    /**
     * Collects every frame that start returns, so close can dispose them even when a test fails
     * midway.
     */
    private val frames = mutableListOf<MainFrame>()

    @AfterEach
    fun close() {
        edt { frames.forEach { it.dispose() } }
    }

    // Starts the program as a user does, from inside dir, and returns the frame that main showed.
    fun start(): MainFrame {
        System.setProperty("user.dir", dir.path)
        // Snapshot of existing frames, including ones from an earlier start in the same test, so
        // the frame main opens is the only new one; single fails if main opened none or several.
        val before = Frame.getFrames().toSet()
        edt { main() }
        return (Frame.getFrames().filter { it !in before }.single() as MainFrame).also { frames += it }
    }
}

// An extension folder with plugin.json, icon.png and src/ holding toc.js, x.lua and notes.txt.
fun extension(root: File, name: String): File = File(root, name).apply {
    File(this, "src").mkdirs()
    File(this, "plugin.json").writeText(
        """{"metadata":{"name":"Demo","author":"me","version":3,"source":"https://demo.test",
        "regexp":"demo","language":"javascript"},"script":{"toc":"toc.js"}}"""
    )
    // Three fixed bytes; InstallTest checks the sent icon by encoding these same bytes.
    File(this, "icon.png").writeBytes(byteArrayOf(1, 2, 3))
    File(this, "src/toc.js").writeText("return 1")
    File(this, "src/x.lua").writeText("return 2")
    File(this, "src/notes.txt").writeText("notes")
}

/**
 * Pre-order walk: the component itself, then every descendant depth first; non-containers
 * contribute only themselves.
 */
fun Component.all(): List<Component> =
    listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

/**
 * single throws if the frame holds no tree, or more than one, so these lookups fail loudly if the
 * layout changes; ip works the same way for the text field.
 */
val MainFrame.tree get() = contentPane.all().filterIsInstance<JTree>().single()
val MainFrame.ip get() = contentPane.all().filterIsInstance<JTextField>().single()

// The editors in the order the frame adds them: input, code, result, log, exception.
val MainFrame.areas get() = contentPane.all().filterIsInstance<RSyntaxTextArea>()

/**
 * doClick fires the action listeners synchronously on the event thread, so anything the button
 * does there is finished when click returns. Work it hands elsewhere is not, which is why tests
 * follow some clicks with waitFor.
 */
fun MainFrame.click(text: String) =
    edt { contentPane.all().filterIsInstance<JButton>().single { it.text == text }.doClick() }

/**
 * Descends from the root, matching each name against a child's label, e.g. path("demo", "src")
 * gives root, demo, src; single throws if a name is missing or shared by two siblings.
 */
fun MainFrame.path(vararg names: String): TreePath {
    var path = TreePath(tree.model.root)
    for (name in names)
        path = path.pathByAddingChild(
            (path.lastPathComponent as DefaultMutableTreeNode).children().toList()
                .single { it.toString() == name })
    return path
}

fun MainFrame.select(vararg names: String) = edt { tree.selectionPath = path(*names) }

/**
 * Polls every 50 ms for up to 10 s and returns silently on timeout, so callers assert the
 * condition again afterwards to get a failure.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end)
        Thread.sleep(50)
}

// The JSON object that the phone received in the data header of its next request.
fun MockWebServer.sent(): JSONObject? = takeRequest(5, TimeUnit.SECONDS)
    ?.let { JSONObject(String(Base64.getDecoder().decode(it.getHeader("data")))) }
