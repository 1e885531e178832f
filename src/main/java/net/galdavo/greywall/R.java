package net.galdavo.greywall;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296259;

        private string() {}
    }

    public static final class style {
        public static int Theme_Greywall = 2131361801;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;

        private xml() {}
    }
}
