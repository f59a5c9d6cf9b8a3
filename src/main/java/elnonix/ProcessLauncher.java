/*
 * Contract returning a started Process for xctestrun, device, port, log.
 */
package elnonix;

import java.io.File;

public interface ProcessLauncher {
   public Process launch(File workDir, File xctestrunFile, String deviceId, int port, File logFile);
}
