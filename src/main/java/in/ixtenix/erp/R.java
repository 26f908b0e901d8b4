package in.ixtenix.erp;

public final class R {
    private R() {}

    public static final class color {
        public static int app_surface = 2131099678;
        public static int brand_dark = 2131099683;
        public static int brand_green = 2131099684;
        public static int ic_launcher_background = 2131099769;
        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 2131230819;
        public static int customer_launcher_background = 2131230896;
        public static int customer_launcher_monochrome = 2131230897;
        public static int customer_launcher_safe = 2131230898;
        public static int customer_logo_foreground = 2131230899;
        public static int ic_launcher_foreground = 2131230921;
        public static int ic_notification_cv = 2131230931;
        public static int ic_notification_erp = 2131230932;
        private drawable() {}
    }

    public static final class id {
        public static int widget_status = 2131296937;
        private id() {}
    }

    public static final class layout {
        public static int delivery_widget = 2131492933;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755120;
        public static int google_api_key = 2131755121;
        public static int google_app_id = 2131755122;
        public static int project_id = 2131755220;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820552;
        private style() {}
    }

    public static final class xml {
        public static int customer_order_widget = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int delivery_widget = 2131951618;
        public static int file_paths = 2131951619;
        private xml() {}
    }
}
