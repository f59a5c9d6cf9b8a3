package elnonix

/** Function reference to [Thread.sleep]. */
internal object SleepFunction : (Long) -> Unit {
    /**
     * A negative delay throws IllegalArgumentException, and an interrupt throws
     * InterruptedException.
     */
    override fun invoke(delayMs: Long) {
        Thread.sleep(delayMs)
    }
}
