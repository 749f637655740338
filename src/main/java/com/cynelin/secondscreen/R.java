package com.cynelin.secondscreen;

public final class R {
    public static final class xml {
        public static int data_extraction_rules = 2131427328;

        private xml() {}
    }
    
    public static final class string {
        public static int app_name = 2131230721;

        private string() {}
    }
    
    public static final class style {
        public static int Theme_CyneLinSecondScreen = 2131296264;

        private style() {}
    }
    
    private R() {}
}
