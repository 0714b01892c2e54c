package io.github.pelrovia.starling;

public final class R {
    public static final class color {
        public static final int starling_accent = 2130771968;
        public static final int starling_ink = 2130771969;
        public static final int starling_ink_soft = 2130771970;
        public static final int starling_on_accent = 2130771971;
        public static final int starling_page = 2130771972;
        public static final int starling_rule = 2130771973;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
    }

    public static final class string {
        public static final int diagnostics_api = 2130903040;
        public static final int diagnostics_api_auto = 2130903041;
        public static final int diagnostics_api_opengl = 2130903042;
        public static final int diagnostics_api_set = 2130903043;
        public static final int diagnostics_api_vulkan = 2130903044;
        public static final int diagnostics_close = 2130903045;
        public static final int diagnostics_export = 2130903046;
        public static final int diagnostics_exported = 2130903047;
        public static final int diagnostics_failed = 2130903048;
        public static final int diagnostics_intro = 2130903049;
        public static final int diagnostics_no_report = 2130903050;
        public static final int diagnostics_recovery_intro = 2130903051;
        public static final int diagnostics_share = 2130903052;
        public static final int diagnostics_start = 2130903053;
        public static final int diagnostics_title = 2130903054;
        public static final int diagnostics_view_log = 2130903055;
        public static final int diagnostics_working = 2130903056;
        public static final int open_folder_failed = 2130903057;
    }

    public static final class style {
        public static final int Starling_Game = 2130968576;
    }

    public static final class xml {
        public static final int shortcuts = 2131034112;
    }
}
