/*
 * Assembles the application-level object graph with Dagger's runtime helpers. A caller gets the
 * builder and must supply an AppModule and an AppDependencies. build() then hands both, plus a
 * default MapModule, to AppComponentImpl. Its initialize step wires every provider once: objects
 * built locally are wrapped in DoubleCheck, so each is made at most once per component and only on
 * first use. The nested provider classes, by contrast, read AppDependencies again on every get.
 * getComponent returns the PublicationComponent built from all of these.
 */
package app.di;

import core.Analytics;
import core.ConfigModule;
import core.Repository;
import core.RepositoryModule;
import core.SchedulerModule;

import dagger.internal.Preconditions;

import modules.AppDataSourceModule;
import modules.AppModule;
import modules.ContextModule;
import modules.MapModule;

import publication.PublicationComponent;
import publication.PublicationComponentFactory;

import android.app.Application;

import java.util.Map;

public abstract class AppComponentFactory {

  public static AppComponentBuilder builder() {
    return new AppComponentBuilder();
  }

  public static final class AppComponentBuilder {

    private AppModule module;

    private MapModule mapModule;

    private AppDependencies dependencies;

    private AppComponentBuilder() {
    }

    /**
     * Null is rejected here with a NullPointerException, so build() only has to catch a module
     * that was never set.
     */
    public AppComponentBuilder setModule(AppModule module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public AppComponentBuilder setDependencies(AppDependencies dependencies) {
      this.dependencies = Preconditions.checkNotNull(dependencies);
      return this;
    }

    /**
     * checkBuilderRequirement throws IllegalStateException naming the missing class, so calling
     * build() without setModule or setDependencies fails before any provider exists.
     */
    public AppComponent build() {
      Preconditions.checkBuilderRequirement(module, AppModule.class);
      // The builder has no setter for MapModule, so a fresh default instance is created here.
      if (mapModule == null) {
        this.mapModule = new MapModule();
      }
      Preconditions.checkBuilderRequirement(dependencies, AppDependencies.class);
      return new AppComponentImpl(module, mapModule, dependencies);
    }
  }

  private static final class AppComponentImpl implements AppComponent {
    private final AppComponentImpl self = this;

    private javax.inject.Provider contextProvider;

    private javax.inject.Provider mapProvider;

    private javax.inject.Provider dataSourceProvider;

    private javax.inject.Provider applicationProvider;

    private javax.inject.Provider repositoryProvider;

    private javax.inject.Provider serviceProvider;

    private javax.inject.Provider analyticsProvider;

    private javax.inject.Provider schedulerProvider;

    private javax.inject.Provider componentProvider;

    private AppComponentImpl(AppModule module, MapModule mapModule, AppDependencies dependencies) {

      initialize(module, mapModule, dependencies);
    }

    private void initialize(final AppModule module, final MapModule mapModule,
        final AppDependencies dependencies) {
      // DoubleCheck memoizes the wrapped provider: the context is produced on the first get, and
      // the same instance is returned afterwards.
      this.contextProvider = dagger.internal.DoubleCheck.provider(ContextModule.provideContext(module));
      // Left unwrapped, so each get calls getCache on the dependencies again.
      this.mapProvider = new MapProvider(dependencies);
      // The nested assignments run inside out: applicationProvider is set first and left uncached,
      // the data source is built on it, and the repository on the data source, with both of those
      // cached.
      this.repositoryProvider = dagger.internal.DoubleCheck.provider(RepositoryModule.provideRepository(this.dataSourceProvider = dagger.internal.DoubleCheck.provider(AppDataSourceModule.provideDataSource(mapModule, (this.applicationProvider = new ApplicationProvider(dependencies))))));
      // Despite its name, this provider reads the Repository passed in through AppDependencies,
      // which is separate from the module-built repositoryProvider above.
      this.serviceProvider = new RepositoryProvider(dependencies);
      this.analyticsProvider = new AnalyticsProvider(dependencies);
      this.schedulerProvider = dagger.internal.DoubleCheck.provider(SchedulerModule.provideScheduler());
      // Every provider must be assigned before this line because each is handed over as an
      // argument; ConfigModule.provideConfig() is called twice to fill two separate parameters.
      this.componentProvider = dagger.internal.DoubleCheck.provider(PublicationComponentFactory.create(contextProvider, mapProvider, repositoryProvider, ConfigModule.provideConfig(), ConfigModule.provideConfig(), serviceProvider, applicationProvider, analyticsProvider, schedulerProvider));
    }

    @Override
    public PublicationComponent getComponent() {
      // The raw Provider type returns Object, hence the cast; the first call builds the component,
      // and later calls return the same one.
      return (PublicationComponent) componentProvider.get();
    }

    private static final class MapProvider implements javax.inject.Provider {
      private final AppDependencies dependencies;

      MapProvider(AppDependencies dependencies) {
        this.dependencies = dependencies;
      }

      @Override
      public Map get() {
        // checkNotNullFromComponent throws a NullPointerException if the dependency method returns
        // null; the three providers below behave the same way.
        Map preparedList = Preconditions.checkNotNullFromComponent(dependencies.getCache());

        return preparedList;
      }
    }

    private static final class ApplicationProvider implements javax.inject.Provider {
      private final AppDependencies dependencies;

      ApplicationProvider(AppDependencies dependencies) {
        this.dependencies = dependencies;
      }

      @Override
      public Application get() {
        Application preparedList = Preconditions.checkNotNullFromComponent(dependencies.getApplication());

        return preparedList;
      }
    }

    private static final class RepositoryProvider implements javax.inject.Provider {
      private final AppDependencies dependencies;

      RepositoryProvider(AppDependencies dependencies) {
        this.dependencies = dependencies;
      }

      @Override
      public Repository get() {
        Repository preparedList = Preconditions.checkNotNullFromComponent(dependencies.getRepository());

        return preparedList;
      }
    }

    private static final class AnalyticsProvider implements javax.inject.Provider {
      private final AppDependencies dependencies;

      AnalyticsProvider(AppDependencies dependencies) {
        this.dependencies = dependencies;
      }

      @Override
      public Analytics get() {
        Analytics preparedList = Preconditions.checkNotNullFromComponent(dependencies.getTracker());

        return preparedList;
      }
    }
  }
}
