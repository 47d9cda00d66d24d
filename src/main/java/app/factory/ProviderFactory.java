package app.factory;

import app.provider.ProviderContext;

public interface ProviderFactory {
   /**
    * Returns a factory for the given type, built with the supplied context.
    */
   ProviderFactory create(Class type, ProviderContext context);
}
