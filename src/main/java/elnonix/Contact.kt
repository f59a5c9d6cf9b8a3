package elnonix

/** A contact for addContact: the full name ("given family"), and a phone number and e-mail when given. */
data class Contact(
    val fullName: String,
    val phone: String? = null,
    val email: String? = null,
)
