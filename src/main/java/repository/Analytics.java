package repository;

/**
 * Analytics binding of the repository graph; RepositoryComponent returns it.
 */
public interface Analytics {
}
