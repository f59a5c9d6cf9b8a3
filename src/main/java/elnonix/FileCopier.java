/*
 * Contract for a step taking a work and a derived-data directory.
 */
package elnonix;

import java.io.File;

public interface FileCopier {
   public void build(File workDir, File derivedDataDir);
}
