/*
 * Holds one process-wide set of LibraryVersion entries behind a lazily created singleton.
 */
package app.libversion;

import java.util.Collections;

import java.util.HashSet;
import java.util.Set;

public class LibraryRegistry {

    private static volatile LibraryRegistry instance;

    private final Set<LibraryVersion> libraries = new HashSet<>();

    LibraryRegistry() {
    }

    public static LibraryRegistry getInstance() {
        // Double-checked locking reads the volatile field once into a local and takes the lock
        // only while no instance exists.
        LibraryRegistry localRef = instance;
        if (localRef == null) {
            synchronized (LibraryRegistry.class) {
                localRef = instance;
                if (localRef == null) {
                    instance = localRef = new LibraryRegistry();
                }
            }
        }
        return localRef;
    }

    Set<LibraryVersion> getLibraries() {
        synchronized (libraries) {
            // The returned view is read-only but live, so it reflects later changes to the set.
            return Collections.unmodifiableSet(libraries);
        }
    }
}
