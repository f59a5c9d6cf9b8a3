/*
 * Immutable start and end coordinates of a swipe. The getFrom* and getTo* methods are aliases that
 * return the same fields as getStart* and getEnd*. component1 through component4 return start X,
 * start Y, end X, end Y, in that order, for destructuring.
 */
package elnonix;

public final class SwipePoints {
   private final double startX;
   private final double startY;
   private final double endX;
   private final double endY;

   public SwipePoints(double startX, double startY, double endX, double endY) {
      this.startX = startX;
      this.startY = startY;
      this.endX = endX;
      this.endY = endY;
   }

   public final double getStartX() {
      return this.startX;
   }

   public final double getStartY() {
      return this.startY;
   }

   public final double getEndX() {
      return this.endX;
   }

   public final double getEndY() {
      return this.endY;
   }

   /**
    * Returns startX, as getStartX does; getFromY, getToX and getToY mirror startY, endX and endY
    * in the same way.
    */
   public final double getFromX() {
      return this.startX;
   }

   public final double getFromY() {
      return this.startY;
   }

   public final double getToX() {
      return this.endX;
   }

   public final double getToY() {
      return this.endY;
   }

   /**
    * Component order is fixed by position, so (10, 20, 30, 40) destructures to startX 10, startY
    * 20, endX 30, endY 40.
    */
   public final double component1() {
      return this.startX;
   }

   public final double component2() {
      return this.startY;
   }

   public final double component3() {
      return this.endX;
   }

   public final double component4() {
      return this.endY;
   }

   public String toString() {
      return "SwipePoints(startX=" + this.startX + ", startY=" + this.startY + ", endX=" + this.endX + ", endY=" + this.endY + ")";
   }

   public int hashCode() {
      // Built from Double.hashCode of each coordinate in declaration order with factor 31, so it
      // agrees with the Double.compare-based equals.
      int result = Double.hashCode(this.startX);
      result = result * 31 + Double.hashCode(this.startY);
      result = result * 31 + Double.hashCode(this.endX);
      result = result * 31 + Double.hashCode(this.endY);
      return result;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SwipePoints)) {
         return false;
      } else {
         SwipePoints that = (SwipePoints)other;
         // Double.compare is used rather than ==, so NaN equals NaN while 0.0 and -0.0 differ.
         // This matches Double.hashCode, which also tells those two zeros apart.
         if (Double.compare(this.startX, that.startX) != 0) {
            return false;
         } else if (Double.compare(this.startY, that.startY) != 0) {
            return false;
         } else if (Double.compare(this.endX, that.endX) != 0) {
            return false;
         } else {
            if (Double.compare(this.endY, that.endY) != 0) {
               return false;
            }

            return true;
         }
      }
   }
}
