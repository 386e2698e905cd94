package com.example.account_book;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int add_assets_bg = 2131165381;
        public static int arrow_right = 2131165382;
        public static int background = 2131165383;
        public static int branding = 2131165384;
        public static int launch_background = 2131165435;
        public static int logo = 2131165436;
        public static int normal_assets_bg = 2131165442;
        public static int selected_assets_bg = 2131165457;
        public static int tip_bg = 2131165459;
    }

    public static final class id {
        private id() {
        }

        public static int amount = 2131230787;
        public static int assetImg = 2131230789;
        public static int assetItem = 2131230790;
        public static int assetName = 2131230791;
        public static int assetsList = 2131230792;
        public static int category = 2131230807;
        public static int categoryImg = 2131230808;
        public static int chooseAsset = 2131230812;
        public static int desc = 2131230822;
        public static int fs_notification = 2131230841;
        public static int notification = 2131230869;
        public static int otherInfo = 2131230875;
        public static int time = 2131230946;
        public static int title = 2131230947;
    }

    public static final class layout {
        private layout() {
        }

        public static int asset_item = 2131427358;
        public static int bill_info_layout = 2131427359;
        public static int bill_tip_view = 2131427360;
        public static int fs_notifaction = 2131427366;
        public static int fs_rm = 2131427367;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {
        }

        public static int access_desc = 2131623963;
        public static int accounting_completed = 2131623965;
    }

    public static final class style {
        private style() {
        }

        public static int LaunchTheme = 2131689638;
        public static int NormalTheme = 2131689639;
    }

    public static final class xml {
        private xml() {
        }

        public static int bd_file_paths = 2131820544;
        public static int beizi_file_path = 2131820545;
        public static int config_accessibility = 2131820547;
        public static int gdt_file_path = 2131820551;
        public static int pangle_file_paths = 2131820553;
    }
}
