package app.di;

import dagger.internal.Preconditions;

import repository.Analytics;
import repository.AnalyticsFactory;
import repository.Mapper;
import repository.MapperFactory;
import repository.Repository;
import repository.RepositoryFactory;
import repository.UseCase;
import repository.UseCaseFactory;

import modules.ConfigProvider;
import modules.DataSourceModule;
import modules.NetworkModule;
import modules.RepositoryComponentModule;

/**
 * Builds RepositoryComponent from a single, required RepositoryComponentModule.
 */
public abstract class RepositoryComponentFactory {

  public static RepositoryComponentBuilder builder() {
    return new RepositoryComponentBuilder();
  }

  public static final class RepositoryComponentBuilder {

    private RepositoryComponentModule module;

    private RepositoryComponentBuilder() {
    }

    public RepositoryComponentBuilder setModule(RepositoryComponentModule module) {
      this.module = Preconditions.b(module);
      return this;
    }

    public RepositoryComponent build() {
      // Throws IllegalStateException if setModule was never called.
      Preconditions.checkBuilderRequirement(module, RepositoryComponentModule.class);
      return new RepositoryComponentImpl(module);
    }
  }

  private static final class RepositoryComponentImpl implements RepositoryComponent {
    private final RepositoryComponentImpl self = this;

    private c6.a_2 dataSourceProvider;

    private c6.a_2 networkProvider;

    private c6.a_2 config;

    private c6.a_2 repositoryProvider;

    private c6.a_2 useCaseProvider;

    private c6.a_2 mapperProvider;

    private c6.a_2 analyticsProvider;

    private RepositoryComponentImpl(RepositoryComponentModule module) {

      initialize(module);
    }

    /**
     * The data source and network providers must exist before the four factories below, which all
     * share them.
     */
    private void initialize(final RepositoryComponentModule module) {
      this.dataSourceProvider = P3.b_2.a(DataSourceModule.provideDataSource(module));
      this.networkProvider = P3.b_2.a(NetworkModule.provideNetwork(module));
      // The same ConfigProvider object is stored in config and also passed as configProvider, so
      // all four factories receive one instance.
      ConfigProvider configProvider = ConfigProvider.create(module);
      this.config = configProvider;
      this.repositoryProvider = P3.b_2.a(RepositoryFactory.create(dataSourceProvider, networkProvider, configProvider));
      this.useCaseProvider = P3.b_2.a(UseCaseFactory.create(dataSourceProvider, networkProvider, config));
      this.mapperProvider = P3.b_2.a(MapperFactory.create(dataSourceProvider, networkProvider, config));
      this.analyticsProvider = P3.b_2.a(AnalyticsFactory.create(dataSourceProvider, networkProvider, config));
    }

    @Override
    public Repository getRepository() {
      return (Repository) repositoryProvider.get();
    }

    @Override
    public Analytics getAnalytics() {
      return (Analytics) analyticsProvider.get();
    }

    @Override
    public Mapper getMapper() {
      return (Mapper) mapperProvider.get();
    }

    @Override
    public UseCase getUseCase() {
      return (UseCase) useCaseProvider.get();
    }
  }
}
