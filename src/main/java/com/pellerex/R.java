package com.pellerex;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int fade_in = 2130771996;
        public static int fade_out = 2130771997;
        public static int slide_in_right = 2130772018;
    }

    public static final class color {
        private color() {}

        public static int launcher_background = 2131099751;
        public static int news_accent = 2131100406;
        public static int news_bg = 2131100407;
        public static int news_subtext = 2131100408;
        public static int news_surface = 2131100409;
        public static int news_text = 2131100410;
        public static int vault_accent = 2131100436;
        public static int vault_accent_dark = 2131100437;
        public static int vault_bg = 2131100438;
        public static int vault_border = 2131100439;
        public static int vault_subtext = 2131100440;
        public static int vault_surface = 2131100441;
        public static int vault_text = 2131100442;
    }

    public static final class dimen {
        private dimen() {}

        public static int pin_dot_margin = 2131166014;
        public static int pin_dot_size = 2131166015;
        public static int pin_key_size = 2131166016;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_file_placeholder = 2131230942;
        public static int ic_folder_24 = 2131230943;
        public static int ic_image_placeholder = 2131230944;
        public static int ic_launcher_foreground = 2131230946;
        public static int ic_more_vert = 2131230950;
        public static int ic_rotate_right_24 = 2131230955;
        public static int ic_rss_24 = 2131230956;
        public static int ic_video_placeholder = 2131230958;
        public static int pin_dot_empty = 2131231032;
        public static int pin_dot_filled = 2131231033;
    }

    public static final class id {
        private id() {}

        public static int action_files_to_folder = 2131361854;
        public static int action_files_to_image = 2131361855;
        public static int action_files_to_text = 2131361856;
        public static int action_files_to_upload = 2131361857;
        public static int action_files_to_video = 2131361858;
        public static int action_newsFragment_to_newsWebFragment = 2131361865;
        public static int action_newsFragment_to_pinFragment = 2131361866;
        public static int action_pinFragment_to_vaultDashboardFragment = 2131361867;
        public static int action_vault_to_files = 2131361869;
        public static int action_vault_to_settings = 2131361870;
        public static int action_vault_to_upload = 2131361871;
        public static int backButton = 2131361892;
        public static int btnCancel = 2131361904;
        public static int btnClearCache = 2131361905;
        public static int btnFiles = 2131361906;
        public static int btnLogout = 2131361907;
        public static int btnSelectFile = 2131361908;
        public static int btnUpload = 2131361909;
        public static int cacheUsage = 2131361911;
        public static int fabNewFolder = 2131362047;
        public static int fabUpload = 2131362048;
        public static int fileListFragment = 2131362050;
        public static int fileName = 2131362051;
        public static int folderIcon = 2131362067;
        public static int folderName = 2131362068;
        public static int imageView = 2131362095;
        public static int imageViewerFragment = 2131362096;
        public static int modeGroup = 2131362151;
        public static int modeOriginal = 2131362152;
        public static int modeStandard = 2131362153;
        public static int navHostFragment = 2131362185;
        public static int nav_graph = 2131362187;
        public static int newsFragment = 2131362199;
        public static int newsWebFragment = 2131362200;
        public static int numpad = 2131362209;
        public static int pinDots = 2131362243;
        public static int pinFragment = 2131362244;
        public static int pinTitle = 2131362245;
        public static int playerView = 2131362246;
        public static int progress = 2131362251;
        public static int progressBar = 2131362252;
        public static int progressText = 2131362253;
        public static int recentFiles = 2131362258;
        public static int recyclerView = 2131362260;
        public static int reloadButton = 2131362261;
        public static int rotateButton = 2131362268;
        public static int rssSourceButton = 2131362271;
        public static int settingsFragment = 2131362296;
        public static int source = 2131362313;
        public static int statusText = 2131362334;
        public static int storageText = 2131362337;
        public static int swipeRefresh = 2131362343;
        public static int textReaderFragment = 2131362361;
        public static int thumbnail = 2131362376;
        public static int title = 2131362378;
        public static int toolbar = 2131362382;
        public static int triggerZone = 2131362397;
        public static int uploadFragment = 2131362402;
        public static int vaultDashboardFragment = 2131362404;
        public static int videoDuration = 2131362406;
        public static int videoPlayerFragment = 2131362407;
        public static int webView = 2131362417;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;
        public static int fragment_file_list = 2131558455;
        public static int fragment_image_viewer = 2131558456;
        public static int fragment_news = 2131558457;
        public static int fragment_news_web = 2131558458;
        public static int fragment_pin = 2131558459;
        public static int fragment_settings = 2131558460;
        public static int fragment_upload = 2131558461;
        public static int fragment_vault_dashboard = 2131558462;
        public static int fragment_video_player = 2131558463;
        public static int item_file_grid = 2131558466;
        public static int item_folder_grid = 2131558467;
        public static int item_news = 2131558468;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
    }

    public static final class navigation {
        private navigation() {}

        public static int nav_graph = 2131755008;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131886108;
    }

    public static final class style {
        private style() {}

        public static int Theme_Daily = 2131952198;
        public static int Theme_Vault = 2131952282;
    }
}
