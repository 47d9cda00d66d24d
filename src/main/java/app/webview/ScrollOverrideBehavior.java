package app.webview;

public enum ScrollOverrideBehavior {
    NO_BEHAVIOR_OVERRIDE,
    ENFORCE_SCROLL,
    ENFORCE_NO_SCROLL;

    private static final j6.a_2 $entries = j6.b_2.a(values());
}
