package repository;

import javax.inject.Provider;

/**
 * UseCase binding of the repository graph. Its provider is not in the tree, so none is returned.
 */
public final class UseCaseFactory {

  public static Provider create(Provider dataSourceProvider, Provider networkProvider, Provider configProvider) {
    return null;
  }
}
