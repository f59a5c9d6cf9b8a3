package elnonix

/**
 * Serializes a [Contact] as a vCard 3.0 with CRLF line breaks.
 */
internal fun toVCard(contact: Contact): String = buildString {
    // Backslashes are escaped first, so the ones added before commas and semicolons aren't
    // doubled.
    val fullName = contact.fullName
        .replace("\\", "\\\\")
        .replace(",", "\\,")
        .replace(";", "\\;")
    // N is "family;given;;;": the last word is the family name; a single word becomes the given
    // name with an empty family name.
    val family = fullName.substringAfterLast(' ', "")
    // "Ada King Lovelace" gives family "Lovelace" and given "Ada King".
    val given = if (family.isEmpty()) fullName else fullName.substringBeforeLast(' ')
    append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
    append("N:$family;$given;;;\r\n")
    append("FN:$fullName\r\n")
    contact.phone?.let { append("TEL;TYPE=CELL:$it\r\n") }
    contact.email?.let { append("EMAIL;TYPE=INTERNET:$it\r\n") }
    append("END:VCARD\r\n")
}
