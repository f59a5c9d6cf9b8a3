package elnonix

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one [SimulatorRunnerSlot] per configuration, keyed by the canonical data directory
 * and the WDA port.
 */
class SimulatorRunnerRegistry(
  private val configProvider: () -> SimulatorConfig = { SimulatorConfig() },
) {

  // The key uses the canonical data directory, so two spellings of the same directory share one
  // slot, while different ports get separate slots.
  private val slotsByKey = ConcurrentHashMap<Pair<String, Int>, SimulatorRunnerSlot>()
  private val defaultSlotHolder = lazy { slotFor(configProvider()) }

  @Volatile private var shutdown: Boolean = false

  /** Slot for the provider's configuration, created on first use. */
  val defaultSlot: SimulatorRunnerSlot
    get() = this.defaultSlotLazy

  private val defaultSlotLazy: SimulatorRunnerSlot
    get() = defaultSlotHolder.value

  fun slotFor(config: SimulatorConfig): SimulatorRunnerSlot {
    val key = config.dataDir.canonicalPath to config.port
    // prepareSlot runs on every hand-out, not only on creation, so an existing slot fetched after
    // shutdown is stopped too.
    return slotsByKey.computeIfAbsent(key) { SimulatorRunnerSlot(config) }.also(::prepareSlot)
  }

  /**
   * Marks the registry shut down and returns the slots created so far; the default slot
   * isn't created by this.
   */
  fun shutdownAndList(): List<SimulatorRunnerSlot> {
    // The flag is set before listing, so any slot created concurrently is either in the list or
    // stopped by prepareSlot.
    shutdown = true
    return getAllSlots()
  }

  /** Slots created so far. */
  fun getAllSlots(): List<SimulatorRunnerSlot> = slotsByKey.values.toList()

  /** After shutdown, a slot handed out is stopped at once. */
  private fun prepareSlot(slot: SimulatorRunnerSlot): SimulatorRunnerSlot {
    if (shutdown) {
      slot.stopDriver(slot.detach(), System.nanoTime())
    }
    return slot
  }

  companion object {
    val instance: SimulatorRunnerRegistry = SimulatorRunnerRegistry()
  }
}
