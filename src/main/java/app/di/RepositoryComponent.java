package app.di;

import repository.Analytics;
import repository.Mapper;
import repository.Repository;
import repository.UseCase;

/**
 * The objects of the repository graph that RepositoryComponentFactory builds.
 */
public interface RepositoryComponent {
    Repository getRepository();

    Analytics getAnalytics();

    Mapper getMapper();

    UseCase getUseCase();
}
