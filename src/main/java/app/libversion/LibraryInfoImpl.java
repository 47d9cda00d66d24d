/*
 * Builds a user-agent style string from library versions. The component factory receives the set
 * of every contributed LibraryVersion, and the constructor joins it once. getUserAgent then
 * appends, on each call, whatever the shared LibraryRegistry holds at that moment.
 */
package app.libversion;

import java.util.Iterator;
import java.util.Set;

public class LibraryInfoImpl implements LibraryInfo {

    private final String libraryVersions;
    private final LibraryRegistry registry;

    LibraryInfoImpl(Set<LibraryVersion> versions, LibraryRegistry registry) {
        this.libraryVersions = joinLibraryVersions(versions);
        this.registry = registry;
    }

    public static com.google.firebase.components.Component createComponent() {
        return com.google.firebase.components.Component.builder(LibraryInfo.class)
                .add(com.google.firebase.components.Dependency.setOf(LibraryVersion.class))
                .factory(
                        container ->
                                new LibraryInfoImpl(
                                        container.setOf(LibraryVersion.class), LibraryRegistry.getInstance()))
                .build();
    }

    /**
     * Formats each entry as name/version, with single spaces between entries and none at the end.
     * Versions a 1 and b 2 give "a/1 b/2" in the set's iteration order, and an empty set gives an
     * empty string.
     */
    private static String joinLibraryVersions(Set<LibraryVersion> libraryVersions) {
        StringBuilder builder = new StringBuilder();
        Iterator<LibraryVersion> iterator = libraryVersions.iterator();
        while (iterator.hasNext()) {
            LibraryVersion version = iterator.next();
            builder
                    .append(version.getLibraryName())
                    .append('/')
                    .append(version.getVersion());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    @Override
    public String getUserAgent() {
        // Registry entries are joined fresh on every call, so entries added after construction
        // appear.
        if (registry.getLibraries().isEmpty()) {
            return libraryVersions;
        }
        return libraryVersions + ' ' + joinLibraryVersions(registry.getLibraries());
    }
}
