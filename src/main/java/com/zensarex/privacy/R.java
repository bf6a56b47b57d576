package com.zensarex.privacy;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static int VirginiaPrivacyTheme = 2131624216;
    }

    public static final class xml {
        private xml() {
        }

        public static int virginia_backup_rules = 2131755008;
        public static int virginia_data_extraction_rules = 2131755009;
    }
}
