package core;

import javax.inject.Provider;

/**
 * Scheduler binding of the app graph. Its provider is not in the tree, so none is returned.
 */
public final class SchedulerModule {

  public static Provider provideScheduler() {
    return null;
  }
}
