package elnonix

/**
 * A folder of an app's sandbox that flows read and change files in; [label] names it in messages.
 * The folder each stands for is [AppContainerPaths.pathFor].
 */
enum class AppContainer(val label: String) {
    /** The app's `Documents` folder. */
    FILES("files"),

    /** The app's `Library/Caches` folder. */
    CACHE("cache"),

    /** The root of the app's data container. */
    DATA("data"),

    /** Android's external storage; iOS apps have none. */
    EXTERNAL("external"),
}
