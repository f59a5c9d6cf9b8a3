package elnonix;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;

import kotlin.io.CloseableKt;

public final class PortProbe {
   // A port counts as free when nothing answers on loopback and it can still be bound.
   public static final boolean isPortFree(int port) {
      if (PortDiscoveryUtils.isPortOpen("127.0.0.1", port)) {
         return false;
      } else {
         try {
            Closeable closeable = (Closeable)(new ServerSocket());
            Throwable error = null;

            try {
               ServerSocket socket = (ServerSocket)closeable;
               socket.setReuseAddress(false);
               socket.bind((SocketAddress)(new InetSocketAddress(port)));
            } catch (Throwable e) {
               error = e;
               throw e;
            } finally {
               CloseableKt.closeFinally(closeable, error);
            }
         } catch (IOException e) {
            return false;
         }

         return true;
      }
   }
}
