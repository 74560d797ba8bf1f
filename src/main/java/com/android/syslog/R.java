package com.android.syslog;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int group_margintop=0x7f050003;
        public static final int layout_margintop=0x7f050001;
        public static final int group_padding=0x7f050002;
        public static final int layout_padding=0x7f050000;
        public static final int button_marginleft=0x7f050006;
        public static final int buttonview_width=0x7f050005;
        public static final int check_marginleft=0x7f050007;
        public static final int textview_width=0x7f050004;
    }
    public static final class drawable {
        public static final int border=0x7f020000;
        public static final int emo_im_cool=0x7f020001;
        public static final int emo_im_laughing=0x7f020002;
        public static final int group_border=0x7f020003;
        public static final int ic_launcher=0x7f020004;
    }
    public static final class id {
        public static final int clean_appLog_button=0x7f070018;
        public static final int activity_main=0x7f070000;
        public static final int clean_appLog_button_text=0x7f070017;
        public static final int clean_button=0x7f070004;
        public static final int clean_button_text=0x7f070003;
        public static final int ddms_edittext=0x7f07001c;
        public static final int ddms_log_button=0x7f070009;
        public static final int ddms_log_button_text=0x7f070008;
        public static final int ddms_text=0x7f07001b;
        public static final int edit_text_double=0x7f07001a;
        public static final int enable_button=0x7f070002;
        public static final int enable_button_text=0x7f070001;
        public static final int explain_text_view=0x7f070020;
        public static final int group_applog=0x7f070005;
        public static final int location_refreshing_time_text=0x7f070016;
        public static final int pcap_button=0x7f070007;
        public static final int pcap_button_text=0x7f070006;
        public static final int pcap_edittext=0x7f07001e;
        public static final int pcap_log_button=0x7f07000c;
        public static final int pcap_log_button_text=0x7f07000d;
        public static final int pcap_text=0x7f07001d;
        public static final int radio_log_button=0x7f07000a;
        public static final int radio_log_button_text=0x7f07000b;
        public static final int remove_buffer_button=0x7f070011;
        public static final int remove_buffer_button_text=0x7f070010;
        public static final int text_layout=0x7f07001f;
        public static final int ubp_button_text=0x7f07000e;
        public static final int udp_button=0x7f07000f;
        public static final int use_gps_button=0x7f070013;
        public static final int use_gps_text=0x7f070012;
        public static final int use_network_location_button=0x7f070015;
        public static final int use_network_location_text=0x7f070014;
        public static final int usermode_text=0x7f070019;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int app_title=0x7f060000;
        public static final int enable_button_text=0x7f06000c;
        public static final int syslog_explain=0x7f06000b;
        public static final int clean_appLog_button=0x7f060019;
        public static final int clean_appLog_button_text=0x7f060018;
        public static final int location_refreshing_time_text=0x7f060017;
        public static final int clean_button=0x7f06000e;
        public static final int clean_button_text=0x7f06000d;
        public static final int ddms_log_button_text=0x7f060010;
        public static final int pref_sdcard_summary=0x7f060006;
        public static final int use_gps_text=0x7f060015;
        public static final int pcap_button_text=0x7f06000f;
        public static final int use_network_location_text=0x7f060016;
        public static final int progress_dialog_msg=0x7f060007;
        public static final int radio_log_button_text=0x7f060011;
        public static final int remove_buffer_button_text=0x7f060014;
        public static final int pref_ap_log_title=0x7f060002;
        public static final int warning_no_file_msg=0x7f060008;
        public static final int pref_cp_log_title=0x7f060003;
        public static final int pref_tcp_log_title=0x7f060004;
        public static final int ddms_text=0x7f06001b;
        public static final int transfer_file_success_msg=0x7f06000a;
        public static final int pref_sdcard_title=0x7f060005;
        public static final int ubp_button_text=0x7f060013;
        public static final int warning_no_sdcard_msg=0x7f060009;
        public static final int usermode_text=0x7f06001a;
        public static final int pcap_log_button_text=0x7f060012;
        public static final int pcap_text=0x7f06001c;
    }
    public static final class xml {
        public static final int syslog_main=0x7f040000;
    }
    public static final class layout {
        public static final int syslog_settings_main=0x7f030002;
        public static final int activity_main=0x7f030000;
        public static final int edit_text_double=0x7f030001;
    }
}
