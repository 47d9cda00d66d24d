package modules;

import javax.inject.Provider;

/**
 * Network binding of the repository graph. Its provider is not in the tree, so none is returned.
 */
public final class NetworkModule {

  public static Provider provideNetwork(RepositoryComponentModule module) {
    return null;
  }
}
