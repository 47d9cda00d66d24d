package repository;

import javax.inject.Provider;

/**
 * Analytics binding of the repository graph. Its provider is not in the tree, so none is returned.
 */
public final class AnalyticsFactory {

  public static Provider create(Provider dataSourceProvider, Provider networkProvider, Provider configProvider) {
    return null;
  }
}
