/*
 * Builds the repository-level object graph from one RepositoryComponentModule. The builder
 * requires that module, and initialize wires the providers in dependency order. The data source
 * and network are created once and shared, while config comes from a ConfigProvider that is not
 * wrapped. The repository, use case, mapper and analytics objects are each built lazily from those
 * three providers and then cached, so each getter returns the same instance after its first call.
 */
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

public abstract class RepositoryComponentFactory {

  public static RepositoryComponentBuilder builder() {
    return new RepositoryComponentBuilder();
  }

  public static final class RepositoryComponentBuilder {

    private RepositoryComponentModule module;

    private RepositoryComponentBuilder() {
    }

    /**
     * Null is rejected at once; a module that was never set is caught only when build() runs.
     */
    public RepositoryComponentBuilder setModule(RepositoryComponentModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public RepositoryComponent build() {
      // Throws IllegalStateException when setModule was not called.
      Preconditions.checkBuilderRequirement(module, RepositoryComponentModule.class);
      return new RepositoryComponentImpl(module);
    }
  }

  private static final class RepositoryComponentImpl implements RepositoryComponent {
    private final RepositoryComponentImpl self = this;

    private javax.inject.Provider dataSourceProvider;

    private javax.inject.Provider networkProvider;

    private javax.inject.Provider config;

    private javax.inject.Provider repositoryProvider;

    private javax.inject.Provider useCaseProvider;

    private javax.inject.Provider mapperProvider;

    private javax.inject.Provider analyticsProvider;

    private RepositoryComponentImpl(RepositoryComponentModule module) {

      initialize(module);
    }

    private void initialize(final RepositoryComponentModule module) {
      this.dataSourceProvider = dagger.internal.DoubleCheck.provider(DataSourceModule.provideDataSource(module));
      this.networkProvider = dagger.internal.DoubleCheck.provider(NetworkModule.provideNetwork(module));
      // The same ConfigProvider object is stored in config and passed below both as the local and
      // through the field; it is not wrapped in DoubleCheck.
      ConfigProvider configProvider = ConfigProvider.create(module);
      this.config = configProvider;
      // All four factories receive the same cached data source and network providers, so they
      // share those two instances.
      this.repositoryProvider = dagger.internal.DoubleCheck.provider(RepositoryFactory.create(dataSourceProvider, networkProvider, configProvider));
      this.useCaseProvider = dagger.internal.DoubleCheck.provider(UseCaseFactory.create(dataSourceProvider, networkProvider, config));
      this.mapperProvider = dagger.internal.DoubleCheck.provider(MapperFactory.create(dataSourceProvider, networkProvider, config));
      this.analyticsProvider = dagger.internal.DoubleCheck.provider(AnalyticsFactory.create(dataSourceProvider, networkProvider, config));
    }

    /**
     * The casts are needed because the providers are raw; the first call creates the object.
     */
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
