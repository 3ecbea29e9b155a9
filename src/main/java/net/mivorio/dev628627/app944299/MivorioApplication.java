/*
 * Enables MultiDex when the base context is attached, then in onCreate keeps the resources and
 * application context in static fields and initialises ads.
 */
package net.mivorio.dev628627.app944299;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {
	private static Resources resources;
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	static void applyAnalyticsSetting(boolean disabled) {
		if (disabled) {
			Analytics.disable();
		} else {
			// Uses the stored context, so this needs onCreate to have run; before that appContext
			// is null.
			Analytics.enable(appContext);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		resources = getResources();
		appContext = getApplicationContext();
		AdHelper.init(this);
	}
}
