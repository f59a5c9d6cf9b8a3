package elnonix

private object ClockRef : () -> Long {
  override fun invoke(): Long = System.currentTimeMillis()
}
