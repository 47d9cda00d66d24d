package app.util;

import j6.a_2;
import j6.b_2;

public enum CooldownType {
    AUDIO,
    DOWNLOAD_PUBLICATION,
    IN_APP_PURCHASE,
    OPEN_OR_NAVIGATE_TO_UI,
    PERIODIC_PUSH_API_SCHEDULING,
    SHOW_DIALOG;

    private static final a_2 ENTRIES = b_2.a(values());
}
