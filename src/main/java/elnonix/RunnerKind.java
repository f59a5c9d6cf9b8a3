/*
 * Two runner kinds, FLOW and INSPECTOR, cached in declaration order.
 */
package elnonix;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RunnerKind {
   FLOW,
   INSPECTOR;

   private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
