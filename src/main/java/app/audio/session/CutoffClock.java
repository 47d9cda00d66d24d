package app.audio.session;

import app.util2.DateUtils;

public final class CutoffClock {
   public static final CutoffClock INSTANCE = new CutoffClock();

   private CutoffClock() {
   }

   // Current time in seconds minus one day
   public final int getCutoffTime() {
      // For example, a current time of 1,000,000 s gives a cutoff of 913,600 s.
      return DateUtils.INSTANCE.currentTimeSeconds() - 86400;
   }
}
