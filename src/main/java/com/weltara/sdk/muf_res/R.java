package com.weltara.sdk.muf_res;

public final class R {
	private R() {}
	public static final class color {
		private color() {}
		public static final int fcm_test_color = 2131034207;
	}

	public static final class drawable {
		private drawable() {}
		public static final int gcm_icon = 2131165326;
		public static final int not = 2131165341;
	}

	public static final class id {
		private id() {}
		public static final int progressbar_view = 2131230896;
	}

	public static final class layout {
		private layout() {}
		public static final int clear = 2131427358;
		public static final int layoutmain = 2131427368;
	}

	public static final class mipmap {
		private mipmap() {}
		public static final int app_icon = 2131492864;
		public static final int app_icon_round = 2131492865;
	}

	public static final class string {
		private string() {}
		public static final int app_name = 2131623970;
		public static final int facebook_app_id = 2131624021;
		public static final int facebook_client_token = 2131624022;
		public static final int game_view_content_description = 2131624026;
		public static final int notification_channelid = 2131624036;
	}

	public static final class style {
		private style() {}
		public static final int BaseUnityTheme = 2131689634;
		public static final int UnityThemeSelector = 2131689757;
		public static final int UnityThemeSelector_Translucent = 2131689758;
	}

	public static final class xml {
		private xml() {}
		public static final int file_paths = 2131820545;
	}

}
