/*
 * Singleton that gives the ".elnonix" folder under the JVM's user.home property; each call builds
 * a new File and does not create the directory.
 */
package elnonix;

import java.io.File;

import kotlin.jvm.JvmName;

public final class HomeDirectory {
   public static final HomeDirectory INSTANCE;

   static {
      INSTANCE = new HomeDirectory();
   }

   private HomeDirectory() {
   }

   @JvmName(
      name = "directory"
   )
   public final File directory() {
      return new File(System.getProperty("user.home"), ".elnonix");
   }
}
