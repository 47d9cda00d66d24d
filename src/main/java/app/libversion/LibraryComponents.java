/*
 * Builds Firebase components that each add one LibraryVersion to the injected set. The version is
 * either fixed or computed from the Android Context when the container instantiates the component.
 */
package app.libversion;

import android.content.Context;

public abstract class LibraryComponents {

    public static com.google.firebase.components.Component createComponent(String name, String version) {
        return com.google.firebase.components.Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
    }

    public static com.google.firebase.components.Component createContextComponent(
            String name, VersionProvider versionProvider) {
        // The version is read only when the factory runs, from the required Context the container
        // supplies.
        return com.google.firebase.components.Component.intoSetBuilder(LibraryVersion.class)
                .add(com.google.firebase.components.Dependency.required(Context.class))
                .factory(
                        container ->
                                LibraryVersion.create(name, versionProvider.provide(container.get(Context.class))))
                .build();
    }

    public interface VersionProvider {
        String provide(Object o);
    }
}
