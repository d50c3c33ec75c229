package com.solrivia.app;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_app = 2131427329;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623973;
        public static int update_manifest_url = 2131624604;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820545;
    }

    public static final class style {
        private style() {}
        public static int Theme_SolriVia = 2131689519;
    }

    public static final class drawable {
        private drawable() {}
        public static int tmdb_logo = 2131099818;
        public static int ic_banner = 2131099731;
        public static int ic_rec = 2131099797;

        public static int ic_rail_account = 2131099777;
        public static int ic_rail_dvr = 2131099778;
        public static int ic_rail_favorite = 2131099779;
        public static int ic_rail_history = 2131099780;
        public static int ic_rail_home = 2131099781;
        public static int ic_rail_library = 2131099782;
        public static int ic_rail_live_tv = 2131099783;
        public static int ic_rail_movie = 2131099784;
        public static int ic_rail_notifications = 2131099785;
        public static int ic_rail_refresh = 2131099786;
        public static int ic_rail_scoreboard = 2131099787;
        public static int ic_rail_search = 2131099788;
        public static int ic_rail_series = 2131099789;
        public static int ic_rail_settings = 2131099790;
        public static int ic_rail_sports_baseball = 2131099791;
        public static int ic_rail_sports_basketball = 2131099792;
        public static int ic_rail_sports_football = 2131099793;
        public static int ic_rail_stadium = 2131099794;
        public static int ic_rail_tv = 2131099795;
        public static int ic_rail_vpn = 2131099796;
    }

    public static final class raw {
        private raw() {}
        public static int lgpl_2_1 = 2131558401;
    }
}
