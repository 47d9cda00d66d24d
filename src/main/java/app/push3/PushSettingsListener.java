/*
 * Declares the callback that receives loaded push settings, plus a static helper that invokes it
 * with the failure flag defaulting to false.
 */
package app.push3;

public interface PushSettingsListener {
   void onPushSettingsLoaded(PushSettingsGroup pushSettingsGroup, boolean loadingFailed);

   public abstract static class PushSettingsListenerDefaults {
      // Bit 2 of the mask marks the second argument as left at its default (false).
      public static void onPushSettingsLoaded$default(PushSettingsListener listener, PushSettingsGroup pushSettingsGroup, boolean loadingFailed, int mask, Object handler) {
         // Any non-null handler is rejected with an exception before the listener is called.
         if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onPushSettingsLoaded");
         }
         listener.onPushSettingsLoaded(pushSettingsGroup, (mask & 2) != 0 ? false : loadingFailed);
      }
   }
}
