/*
 * Eight outcomes a readiness check can report, with ENTRIES caching them in declaration order.
 */
package elnonix;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ReadinessState {
   READY,
   UNNAMED,
   FOREIGN_APP,
   UNAUTHORIZED,
   NOT_READY,
   NOTHING_LISTENING,
   NO_REPLY,
   MAIN_THREAD_BUSY;

   private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
