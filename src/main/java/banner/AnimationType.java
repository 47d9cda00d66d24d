package banner;

public enum AnimationType {

    /**
     * With NO_ANIMATION, bindBanner passes 0 as the banner's animation style instead of null.
     */
    DEFAULT_ANIMATION, NO_ANIMATION;

    private static final j6.a_2 lookup = j6.b_2.a(values());

}
