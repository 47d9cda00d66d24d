package core;

/**
 * Repository binding of the app graph; app/di passes it on only.
 */
public interface Repository {
}
