package kr.welvotec.preview;

public final class R {
    public static final class string {
        public static final int app_name = 2130968576;
    }

    public static final class drawable {
        public static final int ic_notice = 2130837504;
        public static final int launcher_foreground = 2130837505;
        public static final int launcher_monochrome = 2130837506;
    }

    public static final class xml {
        public static final int data_extraction_rules = 2131034112;
    }

    public static final class mipmap {
        public static final int launcher = 2130903040;
    }

    public static final class color {
        public static final int launcher_background = 2130771968;
    }
}
