package repository;

import javax.inject.Provider;

/**
 * Repository binding of the repository graph. Its provider is not in the tree, so none is returned.
 */
public final class RepositoryFactory {

  public static Provider create(Provider dataSourceProvider, Provider networkProvider, Provider configProvider) {
    return null;
  }
}
