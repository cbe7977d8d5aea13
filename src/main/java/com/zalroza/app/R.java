package com.zalroza.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f040020;
        public static int colorPrimary = 0x7f04002b;
        public static int ic_launcher_background = 0x7f040036;
        public static int purple_200 = 0x7f04004d;
        public static int purple_500 = 0x7f04004e;
        public static int purple_700 = 0x7f04004f;
        public static int splash_background = 0x7f040056;
        public static int teal_200 = 0x7f04005d;
        public static int teal_700 = 0x7f04005e;
        public static int white = 0x7f040063;

        private color() {}
    }

    public static final class drawable {
        public static int ic_disconnect = 0x7f06005b;
        public static int ic_launcher_background = 0x7f06005c;
        public static int ic_launcher_foreground = 0x7f06005d;
        public static int ic_vpn_tile = 0x7f06005e;
        public static int notify_icon = 0x7f06006b;
        public static int ic_action_delete = 0x7f06006c;
        public static int ic_action_pause = 0x7f06006d;
        public static int ic_power_off = 0x7f06006e;
        public static int ic_power_on = 0x7f06006f;
        public static int play_arrow_round = 0x7f060070;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_console = 0x7f0a0000;
        public static int ic_console_unselect = 0x7f0a0001;
        public static int ic_launcher = 0x7f0a0002;
        public static int ic_launcher_foreground = 0x7f0a0003;
        public static int ic_launcher_new = 0x7f0a0004;
        public static int ic_launcher_png = 0x7f0a0005;
        public static int ic_launcher_round = 0x7f0a0006;
        public static int ic_link = 0x7f0a0007;
        public static int ic_list_del_img = 0x7f0a0008;
        public static int ic_logo = 0x7f0a0009;
        public static int ic_manage = 0x7f0a000a;
        public static int ic_nat_check = 0x7f0a000b;
        public static int ic_nav_link_selected = 0x7f0a000c;
        public static int ic_refresh = 0x7f0a000d;
        public static int ic_rename = 0x7f0a000e;
        public static int ic_settings = 0x7f0a000f;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c002d;
        public static int app_name_s = 0x7f0c002e;
        public static int change_name = 0x7f0c0036;
        public static int check_version = 0x7f0c0037;
        public static int close_link = 0x7f0c0039;
        public static int commit = 0x7f0c003b;
        public static int content1 = 0x7f0c003c;
        public static int content2 = 0x7f0c003d;
        public static int current_online = 0x7f0c003e;
        public static int current_speed = 0x7f0c003f;
        public static int disconnect = 0x7f0c0042;
        public static int get_peerId = 0x7f0c0044;
        public static int go_con = 0x7f0c0045;
        public static int indenti_code = 0x7f0c0047;
        public static int input_prompt_link = 0x7f0c0049;
        public static int input_prompt_pwd = 0x7f0c004a;
        public static int link_delay = 0x7f0c004b;
        public static int link_duration = 0x7f0c004c;
        public static int link_mode = 0x7f0c004d;
        public static int link_status = 0x7f0c004e;
        public static int my_ip = 0x7f0c0087;
        public static int nat_title1 = 0x7f0c0088;
        public static int nat_title2 = 0x7f0c0089;
        public static int output_log = 0x7f0c008c;
        public static int recent_link = 0x7f0c008f;
        public static int refresh = 0x7f0c0090;
        public static int reset_nodeid = 0x7f0c0091;
        public static int roll = 0x7f0c0092;
        public static int scanner_btn = 0x7f0c0093;
        public static int scanner_peer = 0x7f0c0094;
        public static int set_pwd = 0x7f0c0097;
        public static int show_linking_prompt = 0x7f0c0098;
        public static int startVPN = 0x7f0c0099;
        public static int start_detect = 0x7f0c009a;
        public static int start_link = 0x7f0c009b;
        public static int system_type = 0x7f0c00a1;
        public static int update_peer = 0x7f0c00a6;
        public static int vpn_connected = 0x7f0c00a7;
        public static int connect = 0x7f0c00a8;

        private string() {}
    }

    public static final class style {
        public static int Theme_Fsvpn = 0x7f0d010c;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int file_paths = 0x7f0f0002;
        public static int provider_paths = 0x7f0f0003;

        private xml() {}
    }
}
