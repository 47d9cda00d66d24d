package modules;

import javax.inject.Provider;

/**
 * Data source binding of the repository graph. Its provider is not in the tree, so none is returned.
 */
public final class DataSourceModule {

  public static Provider provideDataSource(RepositoryComponentModule module) {
    return null;
  }
}
