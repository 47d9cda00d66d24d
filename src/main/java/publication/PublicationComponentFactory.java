package publication;

import javax.inject.Provider;

/**
 * Publication component binding of the app graph. Its provider is not in the tree, so none is returned.
 */
public final class PublicationComponentFactory {

  public static Provider create(Provider contextProvider, Provider mapProvider, Provider repositoryProvider, Provider configProvider, Provider secondConfigProvider, Provider serviceProvider, Provider applicationProvider, Provider analyticsProvider, Provider schedulerProvider) {
    return null;
  }
}
