package com.gun0912.tedpermission;

public final class R {
	private R() { }
	public static final class style {
		private style() { }
		public static final int Theme_Transparent = 2131755413;
	}

	public static final class string {
		public static final int app_name = 2131689533;
		public static final int tedpermission_close;
		
		private string() { }
		
		public static final int tedpermission_confirm;
		public static final int tedpermission_setting;
		
		static {
			tedpermission_close = 2131690113;
			tedpermission_confirm = 2131690114;
			tedpermission_setting = 2131690115;
		}
	}
}
