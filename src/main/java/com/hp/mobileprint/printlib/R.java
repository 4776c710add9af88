package com.hp.mobileprint.printlib;

public final class R {
	public final static class xml {
		public static final int authenticator = 0x7F050001;
	}

	public final static class string {

		public static final int settings_key__ipp_over_legacy = 0x7F080032;
		public static final int wprint_application_id = 0x7F080033;
		public static final int wprint_library_prefix = 0x7F080034;
		public static final int wprint_los_class_handler = 0x7F080035;

		public static final int wprint_library_version_name = 0x7F080031;
		public static final int service_name = 0x7F080036;
	}

	public final static class bool {

		public static final int ipp_over_legacy_default = 0x7F070006;
	}
}
