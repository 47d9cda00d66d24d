package app.factory;

import androidx.lifecycle.viewmodel.CreationExtras;

/**
 * Factory whose create takes a class and CreationExtras and returns a ProviderFactory.
 */
public interface ProviderFactory {
   ProviderFactory create(Class type, CreationExtras context);
}
