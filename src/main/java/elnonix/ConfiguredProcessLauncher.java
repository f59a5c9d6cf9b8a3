package elnonix;

import java.io.File;

public interface ConfiguredProcessLauncher {
   public Process launch(File driverDir, File logsDir, String deviceId, int port, IosDeveloperTeam team, File logFile);
}
