package ge.devtool.app.storage

/** The operating system the tool runs on, from `os.name`. */
object HostOs {
    val isMac: Boolean
        get() = System.getProperty("os.name").orEmpty().lowercase().let { "mac" in it || "darwin" in it }
}
