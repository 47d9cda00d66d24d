/*
 * Supplies four outside objects; AppComponentFactory's providers call these on every request and
 * reject null results.
 */
package app.di;

import core.Analytics;
import core.Repository;

import android.app.Application;

import java.util.Map;

public interface AppDependencies {

    Repository getRepository();

    Analytics getTracker();

    Application getApplication();

    Map getCache();
}
