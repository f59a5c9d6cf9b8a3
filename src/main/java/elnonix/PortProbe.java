package elnonix;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import kotlin.io.CloseableKt;

public final class PortProbe {
   // A port counts as free when nothing answers on loopback and it can still be bound.
   public static final boolean isPortFree(int port) {
      // The connect check runs first, so a port with a live listener is rejected without any bind
      // attempt.
      if (PortDiscoveryUtils.isPortOpen("127.0.0.1", port)) {
         return false;
      } else {
         try {
            ServerSocket socket = new ServerSocket();
            Throwable error = null;

            try {
               // Turning off address reuse makes the bind fail while an earlier connection on the
               // port is still lingering, so such a port reports as busy.
               socket.setReuseAddress(false);
               socket.bind(new InetSocketAddress(port));
            } catch (Throwable e) {
               error = e;
               throw e;
            } finally {
               // The socket is always closed before the method returns; if bind failed, any
               // failure from close is attached to that error instead of replacing it.
               CloseableKt.closeFinally(socket, error);
            }
         } catch (IOException e) {
            // Any IOException, whether from binding or from closing, means not free; other
            // throwables propagate to the caller.
            return false;
         }

         return true;
      }
   }
}
