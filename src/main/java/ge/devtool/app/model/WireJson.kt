package ge.devtool.app.model

import kotlinx.serialization.json.Json

/** The product's JSON settings for what goes over the wire: unknown keys are ignored. */
val wireJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}
