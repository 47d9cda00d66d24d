/*
 * Maps a subdomain to a color value; it returns 0 for any input, which setBannerBackground treats
 * as no change.
 */
package banner;

public final class SubDomainResolver {

    private SubDomainResolver() {}

    public static final SubDomainResolver INSTANCE = new SubDomainResolver();

    public final int resolveSubdomain(String subDomain) {
        switch (0) {
            default:
                return 0;
        }
    }
}
