package core;

import javax.inject.Provider;

/**
 * Config binding of the app graph. Its provider is not in the tree, so none is returned.
 */
public final class ConfigModule {

  public static Provider provideConfig() {
    return null;
  }
}
