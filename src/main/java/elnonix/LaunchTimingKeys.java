/*
 * Read-only set of the two launch timing key names, built once and shared.
 */
package elnonix;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class LaunchTimingKeys {
   private static final Set<String> LAUNCH_KEYS = SetsKt.setOf(new String[]{"launchMs", "xcodebuildLaunchMs"});

   public static final Set<String> getLaunchKeys() {
      return LAUNCH_KEYS;
   }
}
