/*
 * A Swing desktop window for editing, testing and packaging script extensions kept as folders
 * under the working directory. At startup the tree is built from that directory, and the last
 * address and expanded rows are restored from data.json. Selecting a file at depth four loads its
 * text into the editor and its saved test input from test.json. Run and Install send a Base64 JSON
 * payload in a "data" header to the address in the IP field. Create zips plugin.json, icon.png and
 * the src scripts. The address and expanded rows are written back to data.json when the window
 * closes.
 */
import com.google.gson.Gson
import java.awt.Color
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.border.LineBorder
import javax.swing.event.TreeSelectionEvent
import javax.swing.tree.DefaultMutableTreeNode
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea
import org.fife.ui.rsyntaxtextarea.SyntaxConstants
import org.fife.ui.rtextarea.RTextScrollPane
import org.json.JSONArray
import org.json.JSONObject

class MainFrame : JFrame() {
    /**
     * Used unchanged as the full request URL by both Run and Install, and persisted under "ip" in
     * data.json.
     */
    private var ipField: JTextField
    /**
     * Lazy, so each view is created on first access; init and initLog are the first to touch them.
     */
    private val codeView: RSyntaxTextArea by lazy { RSyntaxTextArea() }
    private val inputView: RSyntaxTextArea by lazy { RSyntaxTextArea() }
    private val logView: RSyntaxTextArea by lazy { RSyntaxTextArea() }
    private val exceptionView: RSyntaxTextArea by lazy { RSyntaxTextArea() }
    private val resultView: RSyntaxTextArea by lazy { RSyntaxTextArea() }
    private var projectTree: JTree
    /**
     * The working directory; tree node labels below the root are resolved against it as path
     * segments.
     */
    private var rootDir: File
    private val screenSize: Dimension = Toolkit.getDefaultToolkit().screenSize
    /**
     * The layout sizes are derived from the screen: on a 1920x1080 screen panelWidth is 1440,
     * panelHeight 810, codeViewWidth 1440-250-60=1130 and codeViewHeight 324.
     */
    private var panelWidth: Int
    private var panelHeight: Int
    private val projectPanelWidth: Int
    private val codeViewWidth: Int
    private val codeViewHeight: Int
    /**
     * Set only by handleTreeSelection; runScript does nothing while it is null.
     */
    private var currentFile: File? = null

    private fun initLog() {
        val logPanel = JTabbedPane()
        logPanel.add("Result", RTextScrollPane(resultView))
        logPanel.add("Log", RTextScrollPane(logView))
        logPanel.add("Exception", RTextScrollPane(exceptionView))
        logPanel.border = LineBorder(Color.LIGHT_GRAY, 1)
        // The code view starts at y 80 with height codeViewHeight, so this y leaves a 20px gap
        // below it; with codeViewHeight 324 the log tabs start at y 424.
        logPanel.setBounds(
            projectPanelWidth + 40,
            codeViewHeight + 100,
            codeViewWidth - 60,
            300
        )
        add(logPanel)
    }

    private fun handleTreeSelection(treeSelectionEvent: TreeSelectionEvent) {
        // A count of four means root, plugin folder, subfolder and file, as in
        // Extensions/p/src/a.js; selections at other depths leave the editor and currentFile
        // unchanged.
        if (treeSelectionEvent.path.pathCount == 4) {
            // The root label is dropped by subList(1, …) because it is not a real folder, so
            // [Extensions, p, src, a.js] becomes rootDir/p/src/a.js.
            val file = File(
                rootDir,
                treeSelectionEvent.path.path.asList().subList(1, treeSelectionEvent.path.pathCount)
                    .joinToString(File.separator) { it.toString() }
            )
            // Test inputs are stored per file name in a test.json beside the file; a missing key
            // gives an empty string, but without test.json the previous input text stays in place.
            val testFile = File(file.parentFile, "test.json")
            if (testFile.exists()) {
                val data = JSONObject(testFile.readText())
                inputView.text = data.optString(file.name)
            }
            codeView.text = file.readText()
            codeView.syntaxEditingStyle =
                when {
                    // The extension is compared in lower case; any other extension gets no
                    // highlighting.
                    file.name.lowercase().endsWith(".lua") -> SyntaxConstants.SYNTAX_STYLE_LUA
                    file.name.lowercase().endsWith(".js") -> SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT
                    file.name.lowercase().endsWith(".json") -> SyntaxConstants.SYNTAX_STYLE_JSON
                    else -> SyntaxConstants.SYNTAX_STYLE_NONE
                }
            currentFile = file
        }
    }

    private fun runScript() {
        if (currentFile == null)
            return
        // Editor, address and input are read here on the UI thread, before the request is sent
        // asynchronously.
        val script = codeView.text
        val host = ipField.text
        val testInput = inputView.text
        resultView.text = "Running..."
        logView.text = ""
        exceptionView.text = ""
        // The current input is saved into test.json under the file name before running, so
        // reselecting the file later restores it; the file is deleted and rewritten whole.
        currentFile?.let {
            val testFile = File(it.parentFile, "test.json")
            val data =
                if (testFile.exists())
                    JSONObject(testFile.readText())
                else
                    JSONObject()
            data.put(it.name, inputView.text)
            testFile.delete()
            testFile.createNewFile()
            testFile.writeText(data.toString())
        }
        val data = JSONObject()
        // Type 0 marks a run request, while installScript sends type 1.
        data.put("type", 0)
        // Only .lua files are sent as lua; every other file is sent as javascript.
        if (currentFile?.name?.lowercase()?.endsWith(".lua") == true)
            data.put("language", "lua")
        else
            data.put("language", "javascript")
        data.put("script", script)
        // Each input line becomes one array element: "a\nb" gives ["a","b"], and an empty input
        // gives [""].
        data.put("input", JSONArray(testInput.split("\n")))
        // Base64 keeps the JSON to plain ASCII, as a header value needs; the builder sends a GET,
        // so the payload travels only in the header.
        val payload =
            Base64.getEncoder().withoutPadding().encodeToString(data.toString().toByteArray())
        // The one-minute read timeout allows long-running scripts before onFailure is called.
        val client = OkHttpClient.Builder()
            .readTimeout(1, TimeUnit.MINUTES)
            .build()
        // An address without http:// or https:// fails here, before anything is sent.
        val request = try {
            Request.Builder()
                .url(host)
                .header("data", payload)
                .build()
        } catch (e: IllegalArgumentException) {
            resultView.text = "Run failed"
            exceptionView.text = e.stackTraceToString()
            return
        }
        // The callbacks run on OkHttp's thread, so the views are updated on the UI thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                SwingUtilities.invokeLater {
                    resultView.text = "Run failed"
                    exceptionView.text = e.stackTraceToString()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's thread, and only the resulting string is handed to
                // the UI thread; a null body shows as empty.
                val text = response.body?.string() ?: ""
                SwingUtilities.invokeLater { resultView.text = text }
            }
        })
    }

    private fun installScript() {
        try {
            // With no selection nothing happens; with only the root selected there is no component
            // 1, and the resulting exception is reported by the catch below.
            projectTree.selectionPath?.let { path ->
                val pluginDir =
                    File(
                        rootDir,
                        path.getPathComponent(1).toString()
                    )
                resultView.text = "Installing..."
                // The get* calls make name, author, version, regexp and language required; a
                // missing key throws into the catch, while the opt* fields fall back to defaults.
                val pluginData = JSONObject(File(pluginDir, "plugin.json").readText())
                val metadata = pluginData.getJSONObject("metadata")
                val script = pluginData.getJSONObject("script")
                val iconFile = File(pluginDir, "icon.png")
                val plugin = PluginEntity().apply {
                    debug = true
                    id = "debug - ${metadata.optString("source")}"
                    name = metadata.getString("name")
                    author = metadata.getString("author")
                    version = metadata.getInt("version")
                    source = metadata.optString("source")
                    // An icon given in metadata wins; otherwise icon.png is inlined as an unpadded
                    // Base64 data URL, and without it the icon stays null.
                    icon = metadata.optString("icon", null) ?: if (iconFile.exists()) {
                        "data:image/*;base64," +
                                Base64.getEncoder().withoutPadding()
                                    .encodeToString(iconFile.readBytes())
                    } else {
                        null
                    }
                    regexp = metadata.getString("regexp")
                    description = metadata.optString("description")
                    url = metadata.optString("url")
                    local = metadata.optString("local")
                    language = metadata.getString("language")
                    type = metadata.optString("type")
                    priority = metadata.optInt("priority", 0)
                    chap = script.optString("chap")
                    detail = script.optString("detail")
                    search = script.optString("search")
                    toc = script.optString("toc")
                    page = script.optString("page")
                    home = script.optString("home")
                    genre = script.optString("genre")
                }
                // Script files are picked by this extension, so any language other than lua
                // selects .js files.
                val language = if (plugin.language.equals("lua", true)) "lua" else "js"
                val scriptData = JSONObject()
                // Only files directly inside src are sent, keyed by file name; with no src folder,
                // listFiles returns null and data is an empty JSON object.
                File(
                    pluginDir,
                    "src"
                ).listFiles()?.forEach { file ->
                    if (file.extension.equals(language, true))
                        scriptData.put(file.name, file.readText())
                }
                plugin.data = scriptData.toString()
                val data = JSONObject()
                data.put("type", 1)
                // The Gson-serialized plugin is nested as a string value inside the outer JSON.
                data.put("data", Gson().toJson(plugin))
                val payload = Base64.getEncoder().withoutPadding()
                    .encodeToString(data.toString().toByteArray())
                // A default client is used here, so this request keeps OkHttp's standard timeouts
                // rather than runScript's one minute.
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(ipField.text)
                    .header("data", payload)
                    .build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        SwingUtilities.invokeLater {
                            resultView.text = "Install failed"
                            exceptionView.text = e.stackTraceToString()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The body is closed unread; reaching onResponse is what reports success.
                        response.close()
                        SwingUtilities.invokeLater { resultView.text = "Install successfully" }
                    }
                })
            }
        } catch (e: Exception) {
            resultView.text = "Install failed"
            exceptionView.text = e.stackTraceToString()
        }
    }

    private fun createExtension() {
        try {
            projectTree.selectionPath?.let { path ->
                val pluginDir =
                    File(
                        rootDir,
                        path.getPathComponent(1).toString()
                    )
                // The old archive is removed so the zip is rebuilt from scratch rather than added
                // to.
                val zipFile = File(pluginDir, "plugin.zip")
                if (zipFile.exists())
                    zipFile.delete()
                val writer = ZipFile(zipFile)
                val jsonFile = File(pluginDir, "plugin.json")
                // This return leaves createExtension without any message, after the old zip has
                // already been deleted.
                if (!jsonFile.exists())
                    return
                writer.addFile(jsonFile)
                writer.addFile(File(pluginDir, "icon.png"))
                File(pluginDir, "src").listFiles()?.forEach { file ->
                    if (
                        file.extension.equals("js", true) ||
                        file.extension.equals("lua", true)
                    ) {
                        // Scripts go under src/ in the archive, while plugin.json and icon.png sit
                        // at its root.
                        writer.addFile(file, ZipParameters().apply {
                            fileNameInZip = "src/${file.name}"
                        })
                    }
                }
                resultView.text = "Create successfully"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            resultView.text = "Create failed"
            exceptionView.text = e.stackTraceToString()
        }
    }

    private fun backupHistory() {
        val data = JSONObject()
        // Expansion state is saved only when a tree node is selected at the time of closing.
        projectTree.selectionPath?.apply {
            data.put("state", getExpansionState())
        }
        data.put("ip", ipField.text)
        val historyFile = File(rootDir, "data.json")
        // The history file is deleted and rewritten, so only the latest address and state are
        // kept.
        historyFile.delete()
        historyFile.createNewFile()
        historyFile.writeText(data.toString())
    }

    private fun restoreHistory() {
        val historyFile = File(rootDir, "data.json")
        if (historyFile.exists()) {
            // A missing "ip" key leaves the field empty.
            val data = JSONObject(historyFile.readText())
            ipField.text = data.optString("ip")
            if (data.has("state")) {
                val state = data.getString("state")
                setExpansionState(state)
            }
        }
    }

    /**
     * Visible row indices of expanded rows are recorded top to bottom with a trailing comma, e.g.
     * "0,2,5,".
     */
    private fun getExpansionState(): String {
        val sb = StringBuilder()
        var rowIndex = 0
        val rowCount = projectTree.rowCount
        while (rowIndex < rowCount) {
            if (projectTree.isExpanded(rowIndex)) {
                sb.append(rowIndex).append(",")
            }
            rowIndex++
        }
        return sb.toString()
    }

    /**
     * Rows are expanded in the saved ascending order, so each index matches the row it had when
     * recorded, as long as the folder contents have not changed; the empty piece after the
     * trailing comma is skipped by toIntOrNull.
     */
    private fun setExpansionState(expansionState: String) {
        for (expansion in expansionState.split(",")) {
            val row = expansion.toIntOrNull() ?: continue
            projectTree.expandRow(row)
        }
    }

    init {
        // The JVM's working directory becomes the folder shown in the tree.
        val rootFolder = System.getProperty("user.dir")
        title = "vBook Extensions"
        panelWidth = screenSize.width * 3 / 4
        panelHeight = screenSize.height * 3 / 4
        projectPanelWidth = 250
        codeViewWidth = panelWidth - projectPanelWidth - 60
        codeViewHeight = panelHeight * 2 / 5
        setSize(panelWidth, panelHeight)
        isUndecorated = true
        defaultCloseOperation = EXIT_ON_CLOSE
        contentPane.apply {
            // With no layout manager, every component is placed only by its setBounds call.
            layout = null
            background = Color.WHITE
        }
        ipField = JTextField()
        ipField.apply {
            background = Color.WHITE
            border = LineBorder(Color.LIGHT_GRAY, 1)
            setBounds(50, 20, projectPanelWidth - 20, 30)
        }
        add(ipField)
        add(JLabel("IP: ").apply {
            setBounds(10, 20, 30, 30)
        })
        val root = DefaultMutableTreeNode("Extensions")
        rootDir = File(rootFolder)
        // Top-level folders are listed newest first, and hidden entries and data.json are skipped.
        // Only three levels are read, matching the depth handleTreeSelection opens.
        rootDir.listFiles()?.sortedByDescending { it.lastModified() }?.forEach {
            if (!it.isHidden && it.name != "data.json") {
                val node = DefaultMutableTreeNode(it.name)
                it.listFiles()?.forEach {
                    // test.json is kept out of the tree, in a plugin folder and in its subfolders
                    // where runScript writes it, so that saved row indices stay in place.
                    if (it.name != "test.json") {
                        val child = DefaultMutableTreeNode(it.name)
                        // Entries inside a subfolder are added as leaves without reading any
                        // deeper.
                        if (it.isDirectory) {
                            it.listFiles()?.forEach {
                                if (it.name != "test.json")
                                    child.add(DefaultMutableTreeNode(it.name))
                            }
                        }
                        node.add(child)
                    }
                }
                root.add(node)
            }
        }
        projectTree = JTree(root)
        // Called for every selection change; handleTreeSelection itself ignores nodes that are not
        // at depth four.
        projectTree.addTreeSelectionListener {
            handleTreeSelection(it)
        }
        JScrollPane(projectTree).apply {
            background = Color.WHITE
            setBounds(
                10,
                80,
                projectPanelWidth,
                panelHeight - 150
            )
            this@MainFrame.add(this)
        }
        inputView.apply {
            syntaxEditingStyle = SyntaxConstants.SYNTAX_STYLE_NONE
            isCodeFoldingEnabled = true
        }.also {
            RTextScrollPane(it).apply {
                border = LineBorder(Color.LIGHT_GRAY, 1)
                // The input box ends at projectPanelWidth+codeViewWidth-280, 20px before the Run
                // button at -260; the buttons are each 80 wide with 20px gaps.
                setBounds(
                    projectPanelWidth + 40,
                    20,
                    codeViewWidth - 320,
                    50
                )
                this@MainFrame.add(this)
            }
        }
        add(JButton("Run").apply {
            setBounds(
                projectPanelWidth + codeViewWidth - 260,
                20,
                80,
                50
            )
            addActionListener {
                runScript()
            }
        })
        add(JButton("Install").apply {
            setBounds(
                projectPanelWidth + codeViewWidth - 160,
                20,
                80,
                50
            )
            addActionListener {
                installScript()
            }
        })
        add(JButton("Create").apply {
            setBounds(
                projectPanelWidth + codeViewWidth - 60,
                20,
                80,
                50
            )
            addActionListener {
                createExtension()
            }
        })
        codeView.apply {
            wrapStyleWord = true
            // This style is only the initial one; handleTreeSelection replaces it based on the
            // file extension.
            syntaxEditingStyle = SyntaxConstants.SYNTAX_STYLE_JAVA
            isCodeFoldingEnabled = true
        }.also {
            RTextScrollPane(it).apply {
                setBounds(
                    projectPanelWidth + 40,
                    80,
                    codeViewWidth,
                    codeViewHeight
                )
                this@MainFrame.add(this)
            }
        }
        initLog()
        // Must run after the tree is built, since setExpansionState expands rows of projectTree.
        restoreHistory()
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent?) {
                // Saves the address and expanded rows when the window is closed.
                backupHistory()
            }
        })
    }
}

fun main() {
    // Constructing the frame runs init, which builds the tree and restores history before the
    // window is shown.
    MainFrame().isVisible = true
}
