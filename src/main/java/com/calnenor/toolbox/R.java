package com.calnenor.toolbox;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f060066;

        public static int nj_bg_blue = 0x7f0602f5;
        public static int nj_bg_dark = 0x7f0602f6;
        public static int nj_bg_green = 0x7f0602f7;
        public static int nj_bg_orange = 0x7f0602f8;
        public static int nj_bg_pink = 0x7f0602f9;
        public static int calnenor_system_background = 0x7f0602fd;
        public static int widget_accent = 0x7f060316;
        public static int widget_body = 0x7f060317;
        public static int widget_caption = 0x7f060318;
        public static int widget_stroke = 0x7f060319;
        public static int widget_surface = 0x7f06031a;
        public static int widget_title = 0x7f06031b;

        private color() {}
    }

    public static final class drawable {
        public static int ic_close = 0x7f0800e0;
        public static int ic_launcher_foreground = 0x7f0800e2;
        public static int ic_pause = 0x7f0800ea;
        public static int ic_play = 0x7f0800eb;
        public static int ic_skip_next = 0x7f0800ed;
        public static int ic_skip_prev = 0x7f0800ee;
        public static int ic_stat_music = 0x7f0800ef;
        public static int ic_stat_record = 0x7f0800f0;
        public static int nj_fg_music = 0x7f08012d;
        public static int nj_fg_one = 0x7f08012e;
        public static int nj_prev_grid = 0x7f08012f;
        public static int nj_prev_music = 0x7f080130;
        public static int nj_prev_one = 0x7f080131;
        public static int widget_bg = 0x7f080142;

        private drawable() {}
    }

    public static final class id {
        public static int widget_count = 0x7f0a020a;
        public static int widget_note = 0x7f0a020b;
        public static int widget_root = 0x7f0a020c;
        public static int widget_sub = 0x7f0a020d;
        public static int widget_title = 0x7f0a020e;

        private id() {}
    }

    public static final class layout {
        public static int widget_calnenor = 0x7f0d007e;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
        public static int nj_1 = 0x7f0f0002;
        public static int nj_2 = 0x7f0f0003;
        public static int nj_3 = 0x7f0f0004;
        public static int nj_4 = 0x7f0f0005;
        public static int nj_5 = 0x7f0f0006;

        private mipmap() {}
    }

    public static final class string {
        public static int about_package = 0x7f11001b;
        public static int about_tool_count = 0x7f11001c;
        public static int about_version = 0x7f11001d;
        public static int all_local = 0x7f11001e;
        /**  应用名 */
        public static int app_name = 0x7f110020;
        public static int back = 0x7f110022;
        public static int cancel = 0x7f110030;
        /**  音频 */
        public static int cat_audio = 0x7f110031;
        /**  计算 */
        public static int cat_calc = 0x7f110032;
        /**  文档 */
        public static int cat_doc = 0x7f110033;
        /**  趣味 */
        public static int cat_fun = 0x7f110034;
        public static int cat_image = 0x7f110035;
        /**  网络 */
        public static int cat_net = 0x7f110036;
        /**  安全 */
        public static int cat_secure = 0x7f110037;
        /**  系统 */
        public static int cat_system = 0x7f110038;
        /**  文本 */
        public static int cat_text = 0x7f110039;
        /**  视频 */
        public static int cat_video = 0x7f11003a;
        /**  缓存 */
        public static int clear_cache = 0x7f11003e;
        public static int coming_soon = 0x7f110042;
        public static int done = 0x7f110045;
        public static int empty_search_body = 0x7f110047;
        public static int empty_search_title = 0x7f110048;
        public static int export = 0x7f11007f;
        public static int favorites_add = 0x7f110083;
        public static int launch_progress = 0x7f110089;
        public static int launch_progress_detail = 0x7f11008a;
        public static int live_now = 0x7f11008b;
        public static int nj_name_1 = 0x7f11012a;
        public static int nj_name_2 = 0x7f11012b;
        public static int nj_name_3 = 0x7f11012c;
        public static int nj_name_4 = 0x7f11012d;
        public static int nj_name_5 = 0x7f11012e;
        public static int perm_needed_body = 0x7f110135;
        public static int perm_needed_title = 0x7f110136;
        public static int pick_file = 0x7f110137;
        public static int placeholder_body = 0x7f110138;
        public static int placeholder_title = 0x7f110139;
        public static int processing = 0x7f11013a;
        public static int replace_file = 0x7f11013d;
        public static int result_saved = 0x7f11013e;
        public static int search_hint = 0x7f11013f;
        public static int section_categories = 0x7f110144;
        public static int section_live = 0x7f110145;
        public static int section_recent = 0x7f110146;
        public static int seg_all = 0x7f110147;
        public static int seg_favorites = 0x7f110148;
        public static int seg_recent = 0x7f110149;
        /**  设置 ── */
        public static int settings = 0x7f11014b;
        public static int settings_about = 0x7f11014c;
        public static int settings_appearance = 0x7f11014d;
        public static int settings_dark = 0x7f11014e;
        public static int settings_follow_system = 0x7f11014f;
        public static int settings_glass = 0x7f110150;
        public static int settings_glass_body = 0x7f110151;
        public static int settings_privacy = 0x7f110152;
        public static int settings_storage = 0x7f110153;
        public static int tab_categories = 0x7f11015c;
        public static int tab_mine = 0x7f11015d;
        public static int tab_tools = 0x7f11015e;

        private string() {}
    }

    public static final class style {
        public static int Theme_CalnenorToolbox = 0x7f12029e;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f140000;
        public static int file_paths = 0x7f140001;
        public static int widget_calnenor_info = 0x7f140002;

        private xml() {}
    }
}
