/*
 * Value holder for the result of an idle check on an iOS app: whether it was idle, whether it was
 * focused, and how many milliseconds were waited. Equality, hash and text form all cover the three
 * fields.
 */
package elnonix;

public final class IosAppIdle {
   private final boolean idle;
   private final boolean focused;
   /**
    * There is no getter for this field, yet it still takes part in equals, hashCode and toString.
    * Two results that differ only in wait time are therefore unequal.
    */
   private final long waitedMs;

   public IosAppIdle(boolean idle, boolean focused, long waitedMs) {
      this.idle = idle;
      this.focused = focused;
      this.waitedMs = waitedMs;
   }

   public final boolean getIdle() {
      return this.idle;
   }

   public final boolean getFocused() {
      return this.focused;
   }

   public String toString() {
      return "IosAppIdle(idle=" + this.idle + ", focused=" + this.focused + ", waitedMs=" + this.waitedMs + ")";
   }

   public int hashCode() {
      // The hash combines the fields in declaration order, multiplying by 31 at each step, which
      // keeps it consistent with equals.
      int result = Boolean.hashCode(this.idle);
      result = result * 31 + Boolean.hashCode(this.focused);
      result = result * 31 + Long.hashCode(this.waitedMs);
      return result;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof IosAppIdle)) {
         return false;
      } else {
         IosAppIdle that = (IosAppIdle)other;
         if (this.idle != that.idle) {
            return false;
         } else if (this.focused != that.focused) {
            return false;
         } else {
            if (this.waitedMs != that.waitedMs) {
               return false;
            }

            return true;
         }
      }
   }
}
