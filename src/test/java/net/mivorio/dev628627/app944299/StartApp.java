/*
 * Starts the app's launcher activity under Robolectric, prints the visible texts on its screen,
 * and saves a PNG picture of its window. The activity class comes from the package manager's
 * launch intent. Drawing uses native graphics on a 360x640 dp xhdpi screen, i.e. 720x1280 px. The
 * PNG goes to the screen.png system property, or target/screen.png, which is resolved against the
 * working directory.
 */
package net.mivorio.dev628627.app944299;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start command (see README): runs the manifest's launcher activity under Robolectric, prints the
 * texts on its screen and saves a PNG picture of its window. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs the activity through create, start and resume, and visible attaches its
		// window so the decor view gets a measured size.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		// Runs the posted main-looper work before anything is read from the screen.
		ShadowLooper.idleMainLooper();

		View window = activity.getWindow().getDecorView();
		System.out.println("Screen: " + launcher.getName());
		printTexts(window);

		// The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and alpha.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File png = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 does not change the output.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: " + png);
	}

	/**
	 * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped with all
	 * its children. Each TextView with text, buttons included, prints on its own line indented by
	 * two spaces.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				System.out.println("  " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
