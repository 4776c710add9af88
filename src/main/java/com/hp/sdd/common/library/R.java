package com.hp.sdd.common.library;

public final class R {
	public static final class anim {
		public static final int in_from_left=0x7f040000;
		public static final int in_from_right=0x7f040001;
		public static final int out_to_left=0x7f040002;
		public static final int out_to_right=0x7f040003;
	}
	public static final class bool {
		public static final int isTablet=0x7f070000;
	}
	public static final class color {
		public static final int hp_black=0x7f060000;
		public static final int hp_charcoal=0x7f060001;
		public static final int hp_grey1=0x7f060002;
		public static final int hp_half_charcoal=0x7f060003;
		public static final int hp_grey2=0x7f060004;
		public static final int hp_grey3=0x7f060005;
		public static final int hp_grey4=0x7f060006;
		public static final int hp_grey5=0x7f060007;
		public static final int hp_grey6=0x7f060008;
		public static final int hp_grey7=0x7f060009;
		public static final int hp_grey8=0x7f06000a;
		public static final int hp_semi_white=0x7f06000b;
		public static final int hp_white=0x7f06000c;
		public static final int hp_dark_blue=0x7f06000d;
		public static final int hp_blue=0x7f06000e;
		public static final int hp_light_blue=0x7f06000f;
		public static final int hp_pale_blue=0x7f060010;
		public static final int hp_blue_lighter=0x7f060011;
		public static final int hp_green=0x7f060012;
		public static final int hp_magenta=0x7f060013;
		public static final int hp_orange=0x7f060014;
		public static final int hp_blue_accent=0x7f060015;
		public static final int hp_gold_accent=0x7f060016;
		public static final int hp_gold_light_accent=0x7f060017;
		public static final int hp_magenta_light_accent=0x7f060018;
		public static final int hp_green_light_accent=0x7f060019;
		public static final int hp_red_light_accent=0x7f06001a;
		public static final int hp_blue_light_accent=0x7f06001b;
	}
	public static final class drawable {
		public static final int custom_progress_background=0x7f020001;
		public static final int ic2_next_normal=0x7f020002;
		public static final int ic2_previous_normal=0x7f020003;
		public static final int ic_blue_dot=0x7f020007;
		public static final int ic_grey_dot=0x7f02000a;
		public static final int ic_hollow=0x7f02000b;
		public static final int moobe_next=0x7f020013;
		public static final int moobe_previous=0x7f020014;
	}
	public static final class id {
		public static final int act_ly=0x7f0a0021;
		public static final int blank_view=0x7f0a0022;
		public static final int action_bar_title=0x7f0a0023;
		public static final int action_bar_index1=0x7f0a0024;
		public static final int step1_images_layout=0x7f0a0025;
		public static final int action_bar_index2=0x7f0a0026;
		public static final int step2_images_layout=0x7f0a0027;
		public static final int action_bar_index3=0x7f0a0028;
		public static final int step3_images_layout=0x7f0a0029;
	}
	public static final class layout {
		public static final int hpls_actionbar_custome_moobe=0x7f030005;
	}
	public static final class string {
		public static final int index_hollow=0x7f080000;
		public static final int index_fill=0x7f080001;
	}
}
