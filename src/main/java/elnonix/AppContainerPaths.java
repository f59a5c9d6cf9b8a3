/*
 * Turns an AppContainer choice into the folder path inside an iOS app's data container, and builds
 * the error raised when a flow tries to touch the container's system metadata file.
 */
package elnonix;

import ge.devtool.app.e2e.engine.E2eExecutionException;

import kotlin.NoWhenBranchMatchedException;

public final class AppContainerPaths {
   private static final String folderFor(AppContainer container) {
      String folder;
      switch (container) {
         case FILES:
            folder = "Documents";
            break;
         case CACHE:
            folder = "Library/Caches";
            break;
         case DATA:
            folder = "";
            break;
         case EXTERNAL:
            // EXTERNAL gets no path at all: it fails the step with an E2eExecutionException
            // instead.
            throw new E2eExecutionException("iOS apps have no external folder: use files, cache or data");
         default:
            // Reachable only if AppContainer gains a constant that this switch does not cover.
            throw new NoWhenBranchMatchedException();
      }

      return folder;
   }

   private static final E2eExecutionException containerLockedException(String appId) {
      return new E2eExecutionException(".com.apple.mobile_container_manager.metadata.plist is the system's record of " + appId + "'s data container: flows can't read or change it");
   }

   /**
    * Returns the exception rather than throwing it, so the caller must throw it.
    */
   public static final E2eExecutionException containerLockedError(String appId) {
      return containerLockedException(appId);
   }

   public static final String pathFor(AppContainer container) {
      return folderFor(container);
   }
}
