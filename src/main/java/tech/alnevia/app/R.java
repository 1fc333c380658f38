package tech.alnevia.app;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int p2p_light_bars = 2131034114;
    }

    public static final class color {
        private color() {}

        public static int p2p_notification_accent = 2131099730;
        public static int p2p_window_bg = 2131099731;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230839;
        public static int ic_launcher_foreground = 2131230840;
        public static int ic_launcher_monochrome = 2131230841;
        public static int ic_stat_p2p = 2131230842;
        public static int p2p_badge = 2131230857;
        public static int splash = 2131230858;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 2131623937;
        public static int p2p_alerta = 2131623938;
        public static int p2p_caja = 2131623939;
        public static int p2p_campana = 2131623940;
        public static int p2p_moneda = 2131623941;
        public static int p2p_pulso = 2131623942;
        public static int p2p_sirena = 2131623943;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int bio_enroll_subtitle = 2131689501;
        public static int bio_enroll_title = 2131689502;
        public static int bio_unlock_subtitle = 2131689503;
        public static int bio_unlock_title = 2131689504;
        public static int bio_use_password = 2131689505;
        public static int channel_alerta = 2131689513;
        public static int channel_caja = 2131689514;
        public static int channel_campana = 2131689515;
        public static int channel_default = 2131689516;
        public static int channel_description = 2131689517;
        public static int channel_moneda = 2131689518;
        public static int channel_pulso = 2131689519;
        public static int channel_sirena = 2131689520;
        public static int custom_url_scheme = 2131689540;
        public static int download_unsupported = 2131689542;
        public static int file_close = 2131689544;
        public static int file_error = 2131689545;
        public static int file_no_app = 2131689546;
        public static int file_open = 2131689547;
        public static int file_ready_message = 2131689548;
        public static int file_ready_title = 2131689549;
        public static int file_saved_message = 2131689550;
        public static int file_saved_title = 2131689551;
        public static int file_share = 2131689552;
        public static int file_share_title = 2131689553;
        public static int file_too_big = 2131689554;
        public static int gcm_defaultSenderId = 2131689562;
        public static int google_api_key = 2131689566;
        public static int google_app_id = 2131689567;
        public static int google_crash_reporting_api_key = 2131689568;
        public static int google_storage_bucket = 2131689569;
        public static int package_name = 2131689571;
        public static int project_id = 2131689572;
        public static int title_activity_main = 2131689575;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
    }
}
