/*
 * Provides a feature toggle whose setup methods do nothing and whose isFeatureEnabled always
 * returns false, so any gated feature stays off.
 */
package app.util;

/**
 * Simple feature-toggle utility.
 */
public final class FeatureToggle {

    public static final FeatureToggle INSTANCE = new FeatureToggle();

    private FeatureToggle() {}

    public static final void initialize() {}

    public static final void doNothing() {}

    public static final void activate() {}

    public final boolean isFeatureEnabled() {
        return false;
    }
}
