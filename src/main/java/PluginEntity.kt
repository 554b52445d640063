/**
 * Holds one plugin's settings as mutable properties that start empty, zero or false, with icon the
 * only one allowed to be null; it has no logic of its own, so whatever builds it sets each field
 * directly.
 */
class PluginEntity {
    var debug: Boolean = false
    var id: String = ""
    var name: String = ""
    var author: String = ""
    var version: Int = 0
    var source: String = ""
    var icon: String? = null
    var regexp: String = ""
    var description: String = ""
    var url: String = ""
    var local: String = ""
    var language: String = ""
    var type: String = ""
    var priority: Int = 0
    var chap: String = ""
    var detail: String = ""
    var search: String = ""
    var toc: String = ""
    var page: String = ""
    var home: String = ""
    var genre: String = ""
    var data: String = ""
}
