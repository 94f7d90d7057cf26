package com.pedro.library;

public final class R {
	private R() {
	}

	public static final class attr {
		public static int aspectRatioMode = 2130968625;
		public static int isFlipHorizontal = 2130968758;
		public static int isFlipVertical = 2130968759;

		private attr() {
		}
	}

	public static final class id {
		public static int adjust = 2131361851;
		public static int fill = 2131361940;
		public static int none = 2131361975;

		private id() {
		}
	}

	public static final class styleable {
		public static int[] OpenGlView = {2130968625, 2130968758, 2130968759};
		public static int OpenGlView_aspectRatioMode = 0;
		public static int OpenGlView_isFlipHorizontal = 1;
		public static int OpenGlView_isFlipVertical = 2;

		private styleable() {
		}
	}
}
