/*
 * Implements Clock by returning the system wall-clock time in milliseconds since the epoch.
 */
package app.clock;

public class SystemClock2 implements Clock {
   @Override
   public long now() {
      return System.currentTimeMillis();
   }
}
