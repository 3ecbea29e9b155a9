/*
 * Checks that the launcher intent opens the home screen, and that the screen's list shows each
 * entry of home_screen_titles. Clicking an entry must start the activity named at the same
 * position in home_screen_classes.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MivorioMainActivityTest {

	@Test
	public void startShowsTheHomeScreenWhichListsAndOpensTheScreens() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MivorioMainActivity.class.getName(), launch.getComponent().getClassName());

		MivorioMainActivity home = Robolectric.buildActivity(MivorioMainActivity.class, launch).setup().get();
		assertEquals("Mivorio Audio", home.getSupportActionBar().getTitle().toString());

		String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
		String[] titles = home.getResources().getStringArray(R.array.home_screen_titles);
		// The two arrays are read as parallel lists, so they must have the same length.
		assertEquals(classes.length, titles.length);
		ListView list = (ListView) home.findViewById(R.id.screen_list);
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], list.getAdapter().getItem(i));
			list.performItemClick(null, i, i);
			// Each click's intent is taken at once, so getNextStartedActivity returns the one for
			// row i.
			Intent opened = shadowOf(home).getNextStartedActivity();
			// Resolving through the package manager checks which activity the intent reaches,
			// whether it names its class or only an action.
			assertEquals(classes[i], context.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
		}
	}
}
