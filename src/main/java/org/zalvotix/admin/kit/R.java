package org.zalvotix.admin.kit;

public final class R {

    public static final class xml {
        public static int selfupdate_paths = 0x7f0d0001;

        private xml() {}
    }

    private R() {}
}
