package com.talriro.android.res;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int backup_rules = 2132017155;

        private xml() {
        }
    }
}
