package com.evvilor.client;

public final class R {
    private R() { }

    public static final class bool { private bool() { } public static int talq_push_configured = 2131034117; }
    public static final class color { private color() { } public static int icon_background = 2131099713; }
    public static final class drawable { private drawable() { } public static int ic_back = 2131230947, ic_launcher_foreground = 2131230954, ic_notification = 2131230955, ic_visibility = 2131230956, ic_visibility_off = 2131230957; }
    public static final class mipmap { private mipmap() { } public static int ic_launcher = 2131558400; }
    public static final class raw { private raw() { } public static int talq_bing = 2131623947; }
    public static final class string { private string() { } public static int gcm_defaultSenderId = 2131689549, google_api_key = 2131689550, google_app_id = 2131689551, project_id = 2131689552; }
    public static final class style { private style() { } public static int TalqEmojiPickerDark = 2131755201, TalqEmojiPickerLight = 2131755202, TalqLightBase = 2131755203, TalqLightTheme = 2131755204, TalqTheme = 2131755205; }
    public static final class xml { private xml() { } public static int data_extraction_rules = 2131886080, network_security_config = 2131886081; }
}
