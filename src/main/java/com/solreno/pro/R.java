package com.solreno.pro;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int batteryText = 2131230816;
        public static int bottomNav = 2131230823;
        public static int refreshDashboardButton = 2131231119;
        public static int storageText = 2131231187;
        public static int navDashboard = 2131231044;
        public static int navLargeFiles = 2131231046;
        public static int navDuplicates = 2131231045;
        public static int navOrganizer = 2131231047;
        public static int progressIndicator = 2131231113;
        public static int toolbar = 2131231227;
        public static int viewDashboard = 2131231250;
        public static int viewLargeFiles = 2131231252;
        public static int viewDuplicates = 2131231251;
        public static int viewOrganizer = 2131231253;

        public static int lfChooseFolderButton = 2131230975;
        public static int lfFolderPathText = 2131230976;
        public static int lfScanButton = 2131230978;
        public static int lfStatusText = 2131230979;
        public static int lfResultsContainer = 2131230977;

        public static int dupChooseFolderButton = 2131230896;
        public static int dupFolderPathText = 2131230898;
        public static int dupScanButton = 2131230900;
        public static int dupDeleteButton = 2131230897;
        public static int dupStatusText = 2131230901;
        public static int dupResultsContainer = 2131230899;

        public static int orgChooseFolderButton = 2131231090;
        public static int orgFolderPathText = 2131231091;
        public static int orgPreviewButton = 2131231092;
        public static int orgApplyButton = 2131231089;
        public static int orgStatusText = 2131231094;
        public static int orgResultsContainer = 2131231093;

        public static int appCacheText = 2131230802;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class menu {
        private menu() {
        }

        public static int bottom_nav_menu = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_check_circle = 2131165325;
        public static int ic_delete = 2131165328;
        public static int ic_folder = 2131165331;
        public static int ic_launcher_foreground = 2131165333;
        public static int ic_nav_dashboard = 2131165342;
        public static int ic_nav_duplicates = 2131165343;
        public static int ic_nav_largefiles = 2131165344;
        public static int ic_refresh = 2131165345;
        public static int ic_search = 2131165346;
        public static int ic_sort = 2131165348;
    }

    public static final class color {
        private color() {
        }

        public static int accent = 2131034137;
        public static int accent2 = 2131034138;
        public static int bg = 2131034147;
        public static int bottom_nav_color = 2131034148;
        public static int card = 2131034159;
        public static int card_soft = 2131034160;
        public static int danger = 2131034165;
        public static int ic_launcher_background = 2131034214;
        public static int text_muted = 2131035062;
        public static int text_primary = 2131035063;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755036;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SolreNo = 2131821163;
    }
}
