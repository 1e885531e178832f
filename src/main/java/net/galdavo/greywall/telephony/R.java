package net.galdavo.greywall.telephony;

public final class R {
    private R() {}

    public static final class xml {
        public static int mms_file_paths = 2131492865;

        private xml() {}
    }
}
