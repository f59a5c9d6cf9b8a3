/*
 * Contract returning a started Process for xctestrun, device, port, team, log.
 */
package elnonix;

import java.io.File;

public interface ConfiguredProcessLauncher {
   public Process launch(File workDir, File xctestrunFile, String deviceId, int port, IosDeveloperTeam team, File logFile);
}
