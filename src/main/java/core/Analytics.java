package core;

/**
 * Analytics binding of the app graph; app/di passes it on only.
 */
public interface Analytics {
}
