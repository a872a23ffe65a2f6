package ru.daltador.client;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_client = 0x7f040015;
        public static int ic_notification = 0x7f040016;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        public static int BaseAppTheme = 0x7f0a0001;

        private style() {}
    }
}
