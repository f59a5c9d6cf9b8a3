package elnonix;

import java.io.File;

public interface FileCopier {
   public void copy(File source, File target);
}
