/*
 * Decides whether a pid still refers to the process that was recorded earlier, by comparing the
 * recorded start time in epoch milliseconds with the start time the OS reports.
 */
package elnonix;

import java.time.Instant;

public final class ProcessMatcher {
   public static final boolean matchesProcess(long pid, Long startedAtMs) {
      // Without a recorded start time the pid alone is trusted.
      if (startedAtMs == null) {
         return true;
      } else {
         ProcessHandle handle = ProcessHandle.of(pid).orElse(null);
         if (handle == null) {
            return false;
         } else {
            if (!handle.isAlive()) {
               return false;
            } else {
               Instant startInstant = handle.info().startInstant().orElse(null);
               // If the OS cannot report a start time, a live process is accepted as a match.
               if (startInstant == null) {
                  return true;
               } else {
                  // Match only on the exact millisecond; a recorded 1000 against a reported 1001
                  // counts as a different process.
                  return startInstant.toEpochMilli() == startedAtMs;
               }
            }
         }
      }
   }
}
