package core;

import javax.inject.Provider;

/**
 * Repository binding of the app graph. Its provider is not in the tree, so none is returned.
 */
public final class RepositoryModule {

  public static Provider provideRepository(Provider dataSourceProvider) {
    return null;
  }
}
