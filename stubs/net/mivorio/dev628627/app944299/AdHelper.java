package net.mivorio.dev628627.app944299;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads and shows no ads.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void init(Context context) {
	}

	/** With no ad to show, the screen's ad layout stays hidden. */
	public static void loadAd(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	/** Called when a screen restarts; there are no ads to refresh. */
	public static void reset() {
	}
}
