package com.dravorio.cakecrush;

public final class R {
    private R() {
    }

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903040;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903041;
        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903042;

        private array() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131689472;
        public static int app_icon_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820578;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820603;
        public static int default_web_client_id = 2131820653;
        public static int firebase_database_url = 2131820659;
        public static int game_view_content_description = 2131820660;
        public static int gcm_defaultSenderId = 2131820661;
        public static int google_api_key = 2131820662;
        public static int google_app_id = 2131820663;
        public static int google_crash_reporting_api_key = 2131820664;
        public static int google_storage_bucket = 2131820665;
        public static int project_id = 2131820692;

        private string() {
        }
    }
}
