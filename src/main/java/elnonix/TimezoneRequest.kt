package elnonix

/** A setTimeZone step: the IANA time zone id asked for, e.g. `Europe/Berlin`. */
data class TimezoneRequest(
    val timeZone: String,
)
