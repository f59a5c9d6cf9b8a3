package elnonix;

import java.time.Instant;

public final class ProcessMatcher {
   public static final boolean matchesProcess(long pid, Long startedAtMs) {
      if (startedAtMs == null) {
         return true;
      } else {
         ProcessHandle handle = (ProcessHandle)ProcessHandle.of(pid).orElse(null);
         if (handle == null) {
            return false;
         } else {
            ProcessHandle it = handle;
            if (!it.isAlive()) {
               return false;
            } else {
               Instant startInstant = (Instant)it.info().startInstant().orElse(null);
               if (startInstant == null) {
                  return true;
               } else {
                  Instant started = startInstant;
                  return started.toEpochMilli() == startedAtMs;
               }
            }
         }
      }
   }
}
