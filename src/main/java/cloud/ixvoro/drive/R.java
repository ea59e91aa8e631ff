package cloud.ixvoro.drive;

public final class R {
    private R() {}

    public static final class color {
        public static int drive_accent = 2130771968;
        public static int drive_background = 2130771969;

        private color() {}
    }

    public static final class drawable {
        public static int ic_archive = 2130837504;
        public static int ic_audio = 2130837505;
        public static int ic_back = 2130837506;
        public static int ic_book = 2130837507;
        public static int ic_building = 2130837508;
        public static int ic_check = 2130837509;
        public static int ic_chevron_down = 2130837510;
        public static int ic_chevron_right = 2130837511;
        public static int ic_clock = 2130837512;
        public static int ic_close = 2130837513;
        public static int ic_cloud_off = 2130837514;
        public static int ic_code = 2130837515;
        public static int ic_compress = 2130837516;
        public static int ic_convert = 2130837517;
        public static int ic_download = 2130837518;
        public static int ic_edit = 2130837519;
        public static int ic_extract = 2130837520;
        public static int ic_file = 2130837521;
        public static int ic_folder = 2130837522;
        public static int ic_folder_fill = 2130837523;
        public static int ic_folder_plus = 2130837524;
        public static int ic_grid = 2130837525;
        public static int ic_history = 2130837526;
        public static int ic_image = 2130837527;
        public static int ic_list = 2130837528;
        public static int ic_more = 2130837529;
        public static int ic_open = 2130837530;
        public static int ic_pdf = 2130837531;
        public static int ic_person = 2130837532;
        public static int ic_plus = 2130837533;
        public static int ic_restore = 2130837534;
        public static int ic_search = 2130837535;
        public static int ic_share = 2130837536;
        public static int ic_sheet = 2130837537;
        public static int ic_slides = 2130837538;
        public static int ic_sort = 2130837539;
        public static int ic_sparkle = 2130837540;
        public static int ic_star = 2130837541;
        public static int ic_star_fill = 2130837542;
        public static int ic_sync = 2130837543;
        public static int ic_text = 2130837544;
        public static int ic_trash = 2130837545;
        public static int ic_upload = 2130837546;
        public static int ic_users = 2130837547;
        public static int ic_video = 2130837548;
        public static int ic_wifi = 2130837549;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;
        public static int ic_launcher_background = 2130903041;
        public static int ic_launcher_foreground = 2130903042;
        public static int ic_launcher_monochrome = 2130903043;
        public static int ic_launcher_round = 2130903044;

        private mipmap() {}
    }

    public static final class style {
        public static int DriveSheet = 2130968576;
        public static int DriveTheme = 2130968577;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131034112;

        private xml() {}
    }
}
