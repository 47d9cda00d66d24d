package modules;

import javax.inject.Provider;

/**
 * Config binding of the repository graph. Its provider is not in the tree, so create returns none.
 */
public abstract class ConfigProvider implements Provider {

  public static ConfigProvider create(RepositoryComponentModule module) {
    return null;
  }
}
