package modules;

import javax.inject.Provider;

/**
 * Context binding of the app graph. Its provider is not in the tree, so none is returned.
 */
public final class ContextModule {

  public static Provider provideContext(AppModule module) {
    return null;
  }
}
