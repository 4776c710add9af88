package com.hp.sure.supply.lib;

public final class R {
    public static final class drawable {
        public static final int bullet = 2130837504;
        public static final int custom_progress_background = 2130837505;
        public static final int ic2_next_normal = 2130837506;
        public static final int ic2_previous_normal = 2130837507;
        public static final int ic_grey_dot = 2130837514;
        public static final int ic_blue_dot = 2130837511;
        public static final int ic_hollow = 2130837515;
        public static final int moobe_next = 2130837523;
        public static final int moobe_previous = 2130837524;
        public static final int ic_stat_printing = 2130837520;
        public static final int ic_vendor_icon = 2130837521;
    }

    public static final class style {
        public static final int text_bullet = 2131492864;
    }

    public static final class id {
        public static final int step1_images_layout = 2131361829;
        public static final int step2_images_layout = 2131361831;
        public static final int step3_images_layout = 2131361833;
        public static final int action_bar_index1 = 2131361828;
        public static final int action_bar_index2 = 2131361830;
        public static final int action_bar_index3 = 2131361832;
        public static final int action_bar_title = 2131361827;
        public static final int blank_view = 2131361826;
        public static final int privacy_statement_link = 2131361823;
        public static final int dialog_id__post_data_progress = 2131361793;
        public static final int dialog_id__post_data_failed = 2131361794;
        public static final int fragment_id__data_poster = 2131361792;
        public static final int dialog_id__privacy_statement = 2131361795;
        public static final int dialog_id__privacy_statement_declined = 2131361796;
        public static final int dialog_id__notification_disabled = 2131361797;
        public static final int dialog_id__data_source_not_set = 2131361798;
        public static final int notification_id__les_notification = 2131361799;
        public static final int act_ly = 2131361825;
        public static final int show_privacy_statement_declined = 2131361824;
    }

    public static final class layout {
        public static final int hpls_actionbar_custome_moobe = 2130903045;
        public static final int dialog_body_privacy_statement = 2130903043;
        public static final int dialog_body_privacy_statement_declined = 2130903044;
    }

    public static final class string {
        public static final int index_hollow = 2131230720;
        public static final int index_fill = 2131230721;
        public static final int default_text__printer_id = 2131230726;
        public static final int url__xml_post = 2131230729;
        public static final int url__xml_post_preproduction = 2131230730;
        public static final int url__privacy_statement = 2131230731;
        public static final int settings_key__loi_notification_enabled = 2131230732;
        public static final int settings_key__privacy_statement_accepted = 2131230733;
        public static final int settings_key__privacy_statement_show_declined = 2131230734;
        public static final int settings_key__nerdcomm_log_to_file = 2131230735;
        public static final int settings_key__nerdcomm_test_harness = 2131230736;
        public static final int settings_key__url_xml_post = 2131230737;
        public static final int settings_key__privacy_statement_revision = 2131230738;
        public static final int default__url__xml_post = 2131230727;
        public static final int url__friendly_format = 2131230728;
        public static final int filename_format__suresupply_payload = 2131230740;
        public static final int filename_format__nerdcomm_script = 2131230739;
        public static final int privacy_statement_header = 2131230762;
        public static final int privacy_statement_bullet_2 = 2131230764;
        public static final int privacy_statement_bullet_3 = 2131230765;
        public static final int privacy_statement_bullet_4 = 2131230766;
        public static final int privacy_statement_footer = 2131230767;
        public static final int privacy_statement_bullet_1 = 2131230763;
        public static final int privacy_statement_link = 2131230768;
        public static final int preference_summary__enable_loi_notifications = 2131230759;
        public static final int preference_summary__privacy_statement_accepted = 2131230761;
        public static final int checkbox_text__do_not_ask_me_again = 2131230749;
        public static final int preference_category_title__loi = 2131230757;
        public static final int preference_title__enable_loi_notifications = 2131230758;
        public static final int preference_title__privacy_statement_accepted = 2131230760;
        public static final int progress_dialog__connecting = 2131230741;
        public static final int dialog_body__privacy_statement_declined2 = 2131230753;
        public static final int dialog_body__privacy_statement_declined = 2131230752;
        public static final int dialog_title__privacy_statement_declined = 2131230751;
        public static final int dialog_title__privacy_statement = 2131230750;
        public static final int dialog_button__agree = 2131230746;
        public static final int dialog_button__disagree = 2131230745;
        public static final int dialog_button__no = 2131230747;
        public static final int dialog_button__yes = 2131230748;
        public static final int dialog_title__connection_failed = 2131230742;
        public static final int dialog_body__connection_failed = 2131230743;
        public static final int dialog_button__try_later = 2131230744;
        public static final int dialog_title__notification_disabled = 2131230722;
        public static final int dialog_body__notification_disabled = 2131230723;
        public static final int dialog_title__data_source_not_set = 2131230724;
        public static final int dialog_body__data_source_not_set = 2131230725;
        public static final int notification_title__les = 2131230754;
        public static final int notification_ticker__les = 2131230756;
        public static final int notification_subtext__les = 2131230755;
    }

    public static final class bool {
        public static final int isTablet = 2131165184;
        public static final int default__loi_notification_enabled = 2131165186;
        public static final int default__privacy_statement_accepted = 2131165185;
        public static final int default__privacy_statement_show_declined = 2131165187;
        public static final int default__nerdcomm_log_to_file = 2131165188;
        public static final int default__nerdcomm_test_harness = 2131165189;
    }

    public static final class integer {
        public static final int default__privacy_statement_revision = 2131296257;
        public static final int revision__privacy_statement = 2131296256;
    }

    public static final class array {
        public static final int url__post_servers = 2131427328;
    }

    public static final class color {
        public static final int hp_black = 2131099648;
        public static final int hp_charcoal = 2131099649;
        public static final int hp_grey1 = 2131099650;
        public static final int hp_half_charcoal = 2131099651;
        public static final int hp_grey2 = 2131099652;
        public static final int hp_grey3 = 2131099653;
        public static final int hp_grey4 = 2131099654;
        public static final int hp_grey5 = 2131099655;
        public static final int hp_grey6 = 2131099656;
        public static final int hp_grey7 = 2131099657;
        public static final int hp_grey8 = 2131099658;
        public static final int hp_semi_white = 2131099659;
        public static final int hp_white = 2131099660;
        public static final int hp_dark_blue = 2131099661;
        public static final int hp_blue = 2131099662;
        public static final int hp_light_blue = 2131099663;
        public static final int hp_pale_blue = 2131099664;
        public static final int hp_blue_lighter = 2131099665;
        public static final int hp_green = 2131099666;
        public static final int hp_magenta = 2131099667;
        public static final int hp_orange = 2131099668;
        public static final int hp_blue_accent = 2131099669;
        public static final int hp_gold_accent = 2131099670;
        public static final int hp_gold_light_accent = 2131099671;
        public static final int hp_magenta_light_accent = 2131099672;
        public static final int hp_blue_light_accent = 2131099675;
        public static final int hp_green_light_accent = 2131099673;
        public static final int hp_red_light_accent = 2131099674;
    }

    public static final class anim {
        public static final int in_from_left = 2130968576;
        public static final int in_from_right = 2130968577;
        public static final int out_to_left = 2130968578;
        public static final int out_to_right = 2130968579;
    }

    public static final class xml {
        public static final int sure_supply_settings = 2131034117;
    }
}
