/*
 * Two-case result type: Met is one shared instance, and NotMet carries an int reason. Two NotMet
 * values are equal exactly when their reasons match, and hashCode is the reason itself, so
 * NotMet(3) equals another NotMet(3) and hashes to 3.
 */
package app.constraints;

public abstract class ConstraintStatus {
   /**
    * Public constructor taking the marker; it only delegates to the private no-argument
    * constructor.
    */
   public ConstraintStatus(kotlin.jvm.internal.DefaultConstructorMarker marker) {
      this();
   }

   private ConstraintStatus() {
   }

   public static final class Met extends ConstraintStatus {
      public static final Met INSTANCE = new Met();

      private Met() {
         super(null);
      }
   }

   public static final class NotMet extends ConstraintStatus {
      private final int reason;

      public NotMet(int reason) {
         super(null);
         this.reason = reason;
      }

      public final int getReason() {
         return this.reason;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof NotMet)) {
            return false;
         } else {
            NotMet that = (NotMet)other;
            return this.reason == that.reason;
         }
      }

      @Override
      public int hashCode() {
         return this.reason;
      }

      @Override
      public String toString() {
         return "ConstraintsNotMet(reason=" + this.reason + ")";
      }
   }
}
