/*
 * Contract for a build step taking work, derived-data directories and team.
 */
package elnonix;

import java.io.File;

public interface AppInstaller {
   public void build(File workDir, File derivedDataDir, IosDeveloperTeam team);
}
