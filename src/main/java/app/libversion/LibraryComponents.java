package app.libversion;

import android.content.Context;

public abstract class LibraryComponents {

    public static n3.c_2 createComponent(String name, String version) {
        return n3.c_2.l(LibraryVersion.create(name, version), LibraryVersion.class);
    }

    public static n3.c_2 createContextComponent(
            String name, VersionProvider versionProvider) {
        return n3.c_2.m(LibraryVersion.class)
                .b(n3.r_2.k(Context.class))
                .f(
                        container ->
                                LibraryVersion.create(name, versionProvider.provide(container.a(Context.class))))
                .d();
    }

    public interface VersionProvider {
        String provide(Object o);
    }
}
