package repository;

/**
 * UseCase binding of the repository graph; RepositoryComponent returns it.
 */
public interface UseCase {
}
