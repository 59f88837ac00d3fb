package com.zalvovan.survival.resources;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int network_security_config = 2131689472;
        public static final int nmconfiguration = 2131689473;
        public static final int nmplugin = 2131689474;

        private xml() {
        }
    }

    public static final class string {
        public static final int app_name = 2131492896;
        public static final int emailauth_client_id = 2131492959;
        public static final int fb_login_protocol_scheme = 2131492960;
        public static final int gms_app_id = 2131492965;
        public static final int GOOGLE_CLIENT_ID = 2131492864;
        public static final int GOOGLE_CLIENT_SECRET = 2131492865;

        private string() {
        }
    }

    public static final class style {
        public static final int UnityThemeSelector = 2131558685;

        private style() {
        }
    }

    public static final class drawable {
        public static final int a3_icon = 2131099648;
        public static final int push_icon = 2131100132;

        private drawable() {
        }
    }
}
