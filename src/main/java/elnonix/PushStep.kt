package elnonix

import java.io.File

/**
 * A pushFile step: the local file at [source] goes into the Documents folder of [appId] (the app in
 * the foreground, else the launched app, when null) as [fileName].
 */
data class PushStep(
    val source: String,
    val fileName: String = File(source).name,
    val appId: String? = null,
)
