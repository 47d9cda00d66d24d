package app.util;

import j6.a_2;
import j6.b_2;

public enum PageType {
    CENTER,
    LANDING,
    ACCOUNT,
    CHANNEL,
    ISSUE_ARTICLE,
    ARTICLE,
    ONBOARDING,
    MISCELLANEOUS;

    private static final a_2 ENTRIES = b_2.a(values());
}
