package app.libversion;

public abstract class LibraryVersionUtils {

    /**
     * Returns the version string, or {@code null} when the version class is missing at runtime.
     */
    public static String getOptionalVersion() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
