package elnonix

/** A command that did not end within its timeout. */
class ProcessTimeoutException(message: String) : RuntimeException(message)
