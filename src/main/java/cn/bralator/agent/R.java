package cn.bralator.agent;

public final class R {

    public static final class layout {
        public static final int widget = 0x7f040000;
    }

    public static final class drawable {
        public static final int bg_widget = 0x7f020001;
        public static final int bg_splash = 0x7f020000;
    }

    public static final class id {
        public static final int w_title = 0x7f030003;
        public static final int w_sub   = 0x7f030002;
        public static final int w_quota = 0x7f030000;
        public static final int w_state = 0x7f030001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class color {
        public static final int accent = 0x7f010000;
        public static final int bg     = 0x7f010001;
    }

    public static final class string {
        public static final int app_name          = 0x7f060000;
        public static final int sg_auto_desc      = 0x7f060005;
        public static final int sc_deploy_short   = 0x7f060002;
        public static final int sc_deploy_long    = 0x7f060001;
        public static final int sc_overlay_short  = 0x7f060004;
        public static final int sc_overlay_long   = 0x7f060003;
    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;
        public static final int SplashTheme = 0x7f070001;
    }

    public static final class xml {
        public static final int shortcuts = 0x7f080001;
        public static final int sg_auto = 0x7f080000;
        public static final int widget_info = 0x7f080002;
    }
}
