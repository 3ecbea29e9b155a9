/*
 * Builds the about screen through Robolectric and checks its texts, its analytics notice, and what
 * its logo and banner do when clicked. The analytics setting is changed through static calls, so
 * it is disabled again after each test.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MivorioAboutActivityTest {

	@After
	public void resetAnalytics() {
		// Keeps the setting changed in analyticsNoticeFollowsAnalytics from reaching the next
		// test.
		Analytics.disable();
	}

	private static String text(MivorioAboutActivity activity, int id) {
		// Throws if the view is missing or is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsVersionDeveloperBuildAndCopyright() {
		MivorioAboutActivity activity = Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();

		assertEquals("Version 5.1.2", text(activity, R.id.app_version));
		assertEquals("Developed by Sample Developer", text(activity, R.id.app_developer));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.app_developer).getVisibility());
		assertEquals("Build 5.1.2/476", text(activity, R.id.build_version));
		assertEquals("Copyright © 2019 Mivorio", text(activity, R.id.copyright));
		assertEquals("About Mivorio Audio", activity.getSupportActionBar().getTitle().toString());
		// On a default setup the custom-text view is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.custom_text).getVisibility());
	}

	@Test
	public void analyticsNoticeFollowsAnalytics() {
		MivorioAboutActivity off = Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();
		// On a default start the analytics notice is hidden.
		assertEquals(View.GONE, off.findViewById(R.id.analytics_notice).getVisibility());

		// A new activity is built after the change, so the check sees the setting in force when
		// that screen is set up.
		MivorioApplication.applyAnalyticsSetting(false);
		MivorioAboutActivity on = Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();
		assertEquals(View.VISIBLE, on.findViewById(R.id.analytics_notice).getVisibility());
	}

	@Test
	public void logoOpensItsAddress() {
		MivorioAboutActivity activity = Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();
		activity.findViewById(R.id.mivorio_logo).performClick();

		// Robolectric records the started intent instead of opening anything, so the test can read
		// its action and address.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app"), opened.getData());
	}

	@Test
	public void bannerToastsWhenNothingCanOpenTheAddress() {
		// With activity checking on, starting an intent that no activity resolves throws. The
		// banner click therefore takes its failure path and shows the error toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MivorioAboutActivity activity = Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();
		activity.findViewById(R.id.mivorio_banner).performClick();

		assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_loading_url)));
	}
}
