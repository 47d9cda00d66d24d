package repository;

import javax.inject.Provider;

/**
 * Mapper binding of the repository graph. Its provider is not in the tree, so none is returned.
 */
public final class MapperFactory {

  public static Provider create(Provider dataSourceProvider, Provider networkProvider, Provider configProvider) {
    return null;
  }
}
