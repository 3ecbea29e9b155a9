package net.mivorio.dev628627.app944299;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the layout hook, the toolbar as action bar, the base options menu (About), Up to
 * the parent screen and the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/**
	 * The load runs 2 s after onCreate; onDestroy cancels it if it has not run yet.
	 */
	private static final long AD_DELAY_MS = 2000;

	protected Toolbar toolbar;

	/**
	 * Created with the activity on the main thread, so onDelayedAdLoad runs there.
	 */
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether Up can reach one of an activity's parents: a parent is reachable when the manifest declares
	 * it. The navigation style names how Up is shown; the toolbar's ("material") is the only one here.
	 */
	public static class ParentChecker {
		boolean isReachable(Activity activity, String navigationStyle) {
			// navigationStyle is not consulted; only the manifest decides.
			return findParent(activity) != null;
		}
	}

	/** Returns the first parent class name of the activity that the manifest declares, or null. */
	static String findParent(Activity activity) {
		// Only the app's own screens list parent class names.
		if (!(activity instanceof MivorioActivity)) {
			return null;
		}
		for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
			try {
				// Throws NameNotFoundException for a class the manifest does not declare, which is
				// how an undeclared parent is skipped.
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
				return name;
			} catch (PackageManager.NameNotFoundException e) {
				// not declared: try the next one
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, since the toolbar is looked up in it.
		setContentView();
		// A screen without a toolbar, or a layout with no R.id.toolbar, leaves toolbar null, and
		// no action bar is set up.
		toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar ab = getSupportActionBar();
			// Up shows on a detail screen, which closes on Up, or when the subclass says a parent
			// is reachable.
			ab.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
		// Posted on every create, so a recreated screen schedules its own load.
		handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
	}

	/** Once the screen is built, hands it the toolbar's colour (-1 when it has none) and -1: the theme's text colour. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			// Only a plain colour background yields a colour; any other drawable, or none, gives
			// -1.
			onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
		}
	}

	@Override
	protected void onDestroy() {
		// Keeps a pending load from running after the screen is destroyed.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** True when the screen colours its window itself; otherwise the theme colours it. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** A detail screen's Up closes it; another screen's Up goes to its parent. */
	protected boolean isDetailActivity() {
		return false;
	}

	/** The class names of the screens that Up may go to, tried in order. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	/**
	 * Called once the toolbar's colours are known: color for the screen's controls, textColor for their tint; -1
	 * means none / the theme's.
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	/** Called after the ad delay; the screens load their ads here (the ad service is a stand-in). */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	/**
	 * Adds the base items (About, in the overflow) to the menu. Every screen passes false for the flag; what true
	 * would change, no caller shows.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		inflater.inflate(R.menu.mivorio_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// A detail screen just finishes. Otherwise the first declared parent is started with
			// CLEAR_TOP, which drops the screens above it when it is already in the task. This
			// screen finishes either way.
			String parent = isDetailActivity() ? null : findParent(this);
			if (parent != null) {
				startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		if (item.getItemId() == R.id.about) {
			startActivity(new Intent(this, MivorioAboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
