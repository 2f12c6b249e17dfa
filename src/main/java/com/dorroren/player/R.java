package com.dorroren.player;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f050019;
        public static int accent1 = 0x7f05001a;
        public static int accent2 = 0x7f05001b;
        public static int bad = 0x7f050024;
        public static int bg = 0x7f050025;
        public static int good = 0x7f050036;
        public static int hover = 0x7f050039;
        public static int line = 0x7f05003a;
        public static int muted = 0x7f050047;
        public static int panel = 0x7f05004a;
        public static int panel2 = 0x7f05004b;
        public static int scrim = 0x7f050056;
        public static int sel = 0x7f05005b;
        public static int text = 0x7f050062;

        private color() {}
    }

    public static final class dimen {
        public static int card_w = 0x7f060051;
        public static int drawer_w = 0x7f06005b;
        public static int icon_btn = 0x7f060066;
        public static int rail_w = 0x7f060079;
        public static int row_h = 0x7f06007a;
        public static int t_body = 0x7f06007b;
        public static int t_small = 0x7f06007c;
        public static int t_title = 0x7f06007d;

        private dimen() {}
    }

    public static final class drawable {
        public static int banner = 0x7f07004f;
        public static int bg_bottom_scrim = 0x7f070050;
        public static int bg_btn = 0x7f070051;
        public static int bg_btn_flat = 0x7f070052;
        public static int bg_btn_primary = 0x7f070053;
        public static int bg_card = 0x7f070054;
        public static int bg_chip = 0x7f070055;
        public static int bg_dialog = 0x7f070056;
        public static int bg_drawer = 0x7f070057;
        public static int bg_icon_btn = 0x7f070058;
        public static int bg_input = 0x7f070059;
        public static int bg_osd = 0x7f07005a;
        public static int bg_poster = 0x7f07005b;
        public static int bg_row = 0x7f07005c;
        public static int bg_tab = 0x7f07005d;
        public static int bg_top_scrim = 0x7f07005e;
        public static int ic_add = 0x7f070067;
        public static int ic_back = 0x7f070068;
        public static int ic_close = 0x7f070069;
        public static int ic_list = 0x7f07006a;
        public static int ic_more = 0x7f07006b;
        public static int ic_next = 0x7f07006c;
        public static int ic_pause = 0x7f07006d;
        public static int ic_play = 0x7f07006e;
        public static int ic_prev = 0x7f07006f;
        public static int ic_refresh = 0x7f070070;
        public static int ic_search = 0x7f070071;
        public static int ic_star = 0x7f070072;
        public static int ic_star_outline = 0x7f070073;
        public static int ic_tune = 0x7f070074;
        public static int ic_volume = 0x7f070075;
        public static int ic_volume_off = 0x7f070076;
        public static int logo_small = 0x7f070077;
        public static int pb_epg = 0x7f070084;

        private drawable() {}
    }

    public static final class id {
        public static int bottom = 0x7f080040;
        public static int btnAdd = 0x7f080041;
        public static int btnBack = 0x7f080042;
        public static int btnCancel = 0x7f080043;
        public static int btnList = 0x7f080044;
        public static int btnMenu = 0x7f080045;
        public static int btnMute = 0x7f080046;
        public static int btnNext = 0x7f080047;
        public static int btnPhone = 0x7f080048;
        public static int btnPlay = 0x7f080049;
        public static int btnPrev = 0x7f08004a;
        public static int btnRefresh = 0x7f08004b;
        public static int btnReload = 0x7f08004c;
        public static int btnSave = 0x7f08004d;
        public static int bufChip = 0x7f08004e;
        public static int busy = 0x7f08004f;
        public static int catBtn = 0x7f080051;
        public static int catCount = 0x7f080052;
        public static int catName = 0x7f080053;
        public static int catRail = 0x7f080054;
        public static int chip = 0x7f080058;
        public static int clock = 0x7f08005a;
        public static int count = 0x7f08005e;
        public static int countryBar = 0x7f08005f;
        public static int cover = 0x7f080060;
        public static int digits = 0x7f080066;
        public static int drawer = 0x7f080068;
        public static int drawerClose = 0x7f080069;
        public static int drawerList = 0x7f08006a;
        public static int drawerTitle = 0x7f08006b;
        public static int empty = 0x7f08006d;
        public static int epImg = 0x7f08006f;
        public static int epNum = 0x7f080070;
        public static int epSub = 0x7f080071;
        public static int epTitle = 0x7f080072;
        public static int epgBox = 0x7f080073;
        public static int epgNext = 0x7f080074;
        public static int epgNow = 0x7f080075;
        public static int epgPb = 0x7f080076;
        public static int eps = 0x7f080077;
        public static int fHls = 0x7f08007a;
        public static int fM3u = 0x7f08007b;
        public static int fName = 0x7f08007c;
        public static int fPass = 0x7f08007d;
        public static int fServer = 0x7f08007e;
        public static int fUser = 0x7f08007f;
        public static int group = 0x7f080082;
        public static int list = 0x7f080090;
        public static int listFrame = 0x7f080091;
        public static int logo = 0x7f080094;
        public static int lvlBack = 0x7f080095;
        public static int mCast = 0x7f080096;
        public static int mClose = 0x7f080097;
        public static int mFav = 0x7f080098;
        public static int mHero = 0x7f080099;
        public static int mMeta = 0x7f08009a;
        public static int mPlay = 0x7f08009b;
        public static int mPlot = 0x7f08009c;
        public static int mPoster = 0x7f08009d;
        public static int mTitle = 0x7f08009e;
        public static int mTrailer = 0x7f08009f;
        public static int meta = 0x7f0800a1;
        public static int modeM3u = 0x7f0800a3;
        public static int modeXtream = 0x7f0800a4;
        public static int msg = 0x7f0800a5;
        public static int name = 0x7f0800a7;
        public static int nowName = 0x7f0800ae;
        public static int nowSub = 0x7f0800af;
        public static int num = 0x7f0800b0;
        public static int osd = 0x7f0800b3;
        public static int paneM = 0x7f0800b4;
        public static int paneX = 0x7f0800b5;
        public static int pb = 0x7f0800b7;
        public static int poster = 0x7f0800b9;
        public static int previewPane = 0x7f0800ba;
        public static int pvBox = 0x7f0800bd;
        public static int pvDesc = 0x7f0800be;
        public static int pvHint = 0x7f0800bf;
        public static int pvInfo = 0x7f0800c0;
        public static int pvName = 0x7f0800c1;
        public static int pvNext = 0x7f0800c2;
        public static int pvNowTime = 0x7f0800c3;
        public static int pvNowTitle = 0x7f0800c4;
        public static int pvPb = 0x7f0800c5;
        public static int pvSpinner = 0x7f0800c6;
        public static int pvTip = 0x7f0800c7;
        public static int pvVideo = 0x7f0800c8;
        public static int root = 0x7f0800cc;
        public static int rt = 0x7f0800cd;
        public static int sCast = 0x7f0800ce;
        public static int sClose = 0x7f0800cf;
        public static int sEmpty = 0x7f0800d0;
        public static int sHero = 0x7f0800d1;
        public static int sMeta = 0x7f0800d2;
        public static int sPlot = 0x7f0800d3;
        public static int sTitle = 0x7f0800d4;
        public static int search = 0x7f0800d9;
        public static int seasons = 0x7f0800e4;
        public static int seek = 0x7f0800e5;
        public static int seekRow = 0x7f0800e6;
        public static int sortBtn = 0x7f0800ec;
        public static int spinner = 0x7f0800ef;
        public static int srcBtn = 0x7f0800f1;
        public static int srcTitle = 0x7f0800f2;
        public static int star = 0x7f0800f6;
        public static int status = 0x7f0800f7;
        public static int tCur = 0x7f0800fa;
        public static int tDur = 0x7f0800fb;
        public static int tabFav = 0x7f0800fc;
        public static int tabLive = 0x7f0800fd;
        public static int tabSeries = 0x7f0800ff;
        public static int tabVod = 0x7f080100;
        public static int title = 0x7f080113;
        public static int top = 0x7f080116;
        public static int video = 0x7f08011c;
        public static int vol = 0x7f080122;

        private id() {}
    }

    public static final class layout {
        public static int activity_browse = 0x7f0b001c;
        public static int activity_movie = 0x7f0b001d;
        public static int activity_player = 0x7f0b001e;
        public static int activity_series = 0x7f0b001f;
        public static int activity_source = 0x7f0b0020;
        public static int item_card = 0x7f0b0022;
        public static int item_cat = 0x7f0b0023;
        public static int item_chip = 0x7f0b0024;
        public static int item_episode = 0x7f0b0025;
        public static int item_row = 0x7f0b0026;
        public static int part_browser = 0x7f0b002d;
        public static int part_preview = 0x7f0b002e;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int add_source = 0x7f0d001b;
        public static int app_name = 0x7f0d001d;
        public static int cancel = 0x7f0d001e;
        public static int check_update = 0x7f0d001f;
        public static int connect_save = 0x7f0d0020;
        public static int edit_source = 0x7f0d0021;
        public static int help = 0x7f0d002b;
        public static int live = 0x7f0d002c;
        public static int movies = 0x7f0d002d;
        public static int ok = 0x7f0d002e;
        public static int phone_entry = 0x7f0d002f;
        public static int refresh = 0x7f0d0030;
        public static int remove_source = 0x7f0d0031;
        public static int search_hint = 0x7f0d0032;
        public static int series = 0x7f0d0034;
        public static int settings = 0x7f0d0035;
        public static int update_allow = 0x7f0d0037;
        public static int update_downloading = 0x7f0d0038;
        public static int update_fail = 0x7f0d0039;
        public static int update_later = 0x7f0d003a;
        public static int update_msg = 0x7f0d003b;
        public static int update_none = 0x7f0d003c;
        public static int update_now = 0x7f0d003d;
        public static int update_off = 0x7f0d003e;
        public static int update_skip = 0x7f0d003f;
        public static int update_title = 0x7f0d0040;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int Btn = 0x7f0e00a2;
        public static int DialogButton = 0x7f0e00a3;
        public static int DialogTheme = 0x7f0e00a4;
        public static int Field = 0x7f0e00a5;
        public static int IconBtn = 0x7f0e00a6;
        public static int Label = 0x7f0e00a7;
        public static int PlayerTheme = 0x7f0e00b2;
        public static int Tab = 0x7f0e00c4;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {}
    }
}
