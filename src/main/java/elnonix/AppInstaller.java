package elnonix;

import java.io.File;

public interface AppInstaller {
   public void install(File appBundle, File dataDir, IosDeveloperTeam developerTeam);
}
