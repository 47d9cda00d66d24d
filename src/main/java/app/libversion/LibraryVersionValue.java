/*
 * Immutable value holding a library name and a version, both required to be non-null. Equality and
 * hashing cover exactly these two strings.
 */
package app.libversion;

final class LibraryVersionValue extends LibraryVersion {

    private final String libraryName;
    private final String version;

    LibraryVersionValue(String libraryName, String version) {
        // Null arguments fail immediately with a named NullPointerException, so the other methods
        // never need to check for null.
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Override
    public String getLibraryName() {
        return libraryName;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Matches any LibraryVersion through its getters, not only instances of this class.
        if (o instanceof LibraryVersion) {
            LibraryVersion that = (LibraryVersion) o;
            return this.libraryName.equals(that.getLibraryName())
                    && this.version.equals(that.getVersion());
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h$ = 1;
        // Combines the two hashes in order, multiplying by 1000003 before each XOR. Swapping name
        // and version therefore usually changes the result, and int overflow simply wraps.
        h$ *= 1000003;
        h$ ^= libraryName.hashCode();
        h$ *= 1000003;
        h$ ^= version.hashCode();
        return h$;
    }

    @Override
    public String toString() {
        return "LibraryVersion{" + "libraryName=" + libraryName + ", " + "version=" + version + "}";
    }
}
