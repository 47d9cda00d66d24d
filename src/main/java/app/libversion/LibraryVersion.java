package app.libversion;

/**
 * A library name with its version; LibraryVersionValue holds the values.
 */
public abstract class LibraryVersion {

    static LibraryVersion create(String libraryName, String version) {
        return new LibraryVersionValue(libraryName, version);
    }

    public abstract String getLibraryName();

    public abstract String getVersion();
}
