/*
 * Copies wireJson's settings, turning on lenient parsing; the bridge parses with it by default.
 */
package elnonix

import ge.devtool.app.model.wireJson
import kotlinx.serialization.json.Json

/**
 * [ge.devtool.app.model.wireJson] with lenient parsing.
 */
val lenientJson: Json = Json(from = wireJson) {
    isLenient = true
}
