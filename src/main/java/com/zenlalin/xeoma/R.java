package com.zenlalin.xeoma;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2130903042;

        public static int screenBack = 2130903058;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2130968576;

        public static int activity_vertical_margin = 2130968577;

        private dimen() {}
    }

    public static final class drawable {
        public static int banner = 2131034112;

        public static int ic_launcher = 2131034134;

        public static int ic_stat_notification = 2131034135;

        private drawable() {}
    }

    public static final class id {
        public static int action_settings = 2131099685;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131230720;

        private layout() {}
    }

    public static final class menu {
        public static int main = 2131296256;

        private menu() {}
    }

    public static final class string {
        public static int action_settings = 2131427328;

        public static int app_name = 2131427330;

        public static int default_notification_channel_id = 2131427349;

        public static int default_notification_channel_name = 2131427350;

        public static int default_web_client_id = 2131427351;

        public static int dialog_key_continue = 2131427352;

        public static int dialog_key_settings = 2131427353;

        public static int dialog_text = 2131427354;

        public static int firebase_database_url = 2131427356;

        public static int gcm_defaultSenderId = 2131427357;

        public static int google_api_key = 2131427358;

        public static int google_app_id = 2131427359;

        public static int google_crash_reporting_api_key = 2131427360;

        public static int google_storage_bucket = 2131427361;

        public static int newsletter_channel_id = 2131427362;

        public static int newsletter_channel_name = 2131427363;

        public static int project_id = 2131427364;

        public static int shared_dir_caption = 2131427365;

        public static int shared_dir_error = 2131427366;

        public static int shared_dir_ignore = 2131427367;

        public static int shared_dir_later = 2131427368;

        public static int shared_dir_ok = 2131427369;

        public static int update_manually = 2131427371;

        private string() {}
    }

    public static final class style {
        public static int AppBaseTheme = 2131492864;

        public static int AppTheme = 2131492865;

        private style() {}
    }

    public static final class xml {
        public static int provider_paths = 2131623936;

        private xml() {}
    }
}
