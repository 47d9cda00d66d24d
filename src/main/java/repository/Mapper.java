package repository;

/**
 * Mapper binding of the repository graph; RepositoryComponent returns it.
 */
public interface Mapper {
}
