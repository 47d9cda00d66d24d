package modules;

import javax.inject.Provider;

/**
 * Data source binding of the app graph. Its provider is not in the tree, so none is returned.
 */
public final class AppDataSourceModule {

  public static Provider provideDataSource(MapModule mapModule, Provider applicationProvider) {
    return null;
  }
}
