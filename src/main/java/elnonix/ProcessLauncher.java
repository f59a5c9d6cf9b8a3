package elnonix;

import java.io.File;

public interface ProcessLauncher {
   public Process launch(File driverDir, File logsDir, String deviceId, int port, File logFile);
}
