package net.mivorio.dev628627.app944299;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class MivorioAboutActivity extends AppCompatActivity {
	private static final String TAG = "MivorioAboutActivity";

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The status bar colour call exists only from API 21, so older devices keep the theme's
		// default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			int statusBarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark);
			window.setStatusBarColor(statusBarColor);
		}

		setContentView(R.layout.about_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		} else {
			Log.e(TAG, "Could not find toolbar in layout.");
		}

		// The toolbar may be missing, so the action bar is checked for null before it is
		// configured.
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowCustomEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(true);

			String title = getString(R.string.about_dialog_title, getString(R.string.app_name));
			ab.setTitle(title);
		}

		TextView appVersionView = (TextView) findViewById(R.id.app_version);
		if (appVersionView != null) {
			String versionText = AppInfo.getVersion(this);
			// The version string is inserted into a resource template and parsed as HTML, so
			// markup in the template is rendered.
			appVersionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, versionText)));
		}

		TextView developerView = (TextView) findViewById(R.id.app_developer);
		if (developerView != null) {
			// LinkMovementMethod makes the anchor in the HTML text tappable; without it the link
			// would render but not respond.
			developerView.setMovementMethod(LinkMovementMethod.getInstance());
			String href = "<b><a href=\"https://developer.example/profile\">Sample Developer</a></b>";
			developerView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, href)));
			developerView.setVisibility(View.VISIBLE);
		}

		TextView buildVersionView = (TextView) findViewById(R.id.build_version);
		if (buildVersionView != null) {
			String buildVersion = "5.1.2/476";
			buildVersionView.setText(getString(R.string.about_dialog_build_version, buildVersion));
		}

		TextView copyrightView = (TextView) findViewById(R.id.copyright);
		if (copyrightView != null) {
			copyrightView.setText(getString(R.string.about_dialog_copyright, "2019"));
		}

		View analyticsView = findViewById(R.id.analytics_notice);
		if (analyticsView != null) {
			// The notice is shown only while analytics is enabled and is removed from the layout
			// otherwise.
			analyticsView.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
		}

		// One listener is shared by the logo and the banner, so both open the same page.
		View.OnClickListener mivorioLinkListener = new MivorioLinkClickListener(this);

		View separatorView = findViewById(R.id.about_separator);
		if (separatorView != null) {
			separatorView.setVisibility(View.VISIBLE);
		}

		TextView mivorioView = (TextView) findViewById(R.id.about_mivorio);
		if (mivorioView != null) {
			mivorioView.setMovementMethod(LinkMovementMethod.getInstance());
			String href = "<b><a href=\"https://developer.example/profile\">Mivorio</a></b>";
			mivorioView.setText(Html.fromHtml(getString(R.string.about_dialog_mivorio_blurb, href)));
		}

		View logoView = findViewById(R.id.mivorio_logo);
		if (logoView != null) {
			logoView.setOnClickListener(mivorioLinkListener);
		}

		View bannerView = findViewById(R.id.mivorio_banner);
		if (bannerView != null) {
			bannerView.setOnClickListener(mivorioLinkListener);
		}

		TextView customTextView = (TextView) findViewById(R.id.custom_text);
		if (customTextView != null) {
			// Hidden unconditionally, so the custom text never shows on this screen.
			customTextView.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		// finish closes the screen for the up arrow; every item, home included, is still passed to
		// super and its return value is returned.
		if (itemId == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
