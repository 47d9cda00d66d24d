package repository;

/**
 * Repository binding of the repository graph; RepositoryComponent returns it.
 */
public interface Repository {
}
