package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

	/** Joins the base as the playlist screens do: the shared layout, the parents array, the swatch and ad hooks. */
	public static class Screen extends MivorioActivity {
		int swatchColor;
		int adLoads;

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected boolean isParentReachable() {
			return new ParentChecker().isReachable(this, "material");
		}

		@Override
		protected void onToolbarSwatchReady(int color, int textColor) {
			swatchColor = color;
		}

		@Override
		public void onDelayedAdLoad() {
			adLoads++;
		}
	}

	@Test
	public void aboutItemOpensTheAboutScreen() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		ShadowLooper.idleMainLooper();

		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.about, 0));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(MivorioAboutActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void upGoesToTheHomeScreen() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MivorioMainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void screenGetsTheToolbarColourAndItsAdsAfterTheDelay() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertEquals(ThemeUtils.resolveColor(screen, R.attr.colorPrimary), screen.swatchColor);

		assertEquals(0, screen.adLoads);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(1, screen.adLoads);
	}
}
