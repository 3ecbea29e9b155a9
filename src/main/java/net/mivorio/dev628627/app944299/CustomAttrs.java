package net.mivorio.dev628627.app944299;

/**
 * The app's own styleables, by the names the views use.
 */
final class CustomAttrs {
	private CustomAttrs() {
	}

	static final class Styleable {
		/** Indices: 0 mode, 1 heightRatio, 2 target view, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
