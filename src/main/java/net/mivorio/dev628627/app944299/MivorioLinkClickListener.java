/*
 * Opens a fixed web page through UrlOpener on click; when no installed activity can handle it, a
 * short error toast is shown instead of letting the exception propagate.
 */
package net.mivorio.dev628627.app944299;

import android.content.ActivityNotFoundException;
import android.view.View;
import android.widget.Toast;

final class MivorioLinkClickListener implements View.OnClickListener {
	final MivorioAboutActivity activity;

	MivorioLinkClickListener(MivorioAboutActivity activity) {
		this.activity = activity;
	}

	@Override public final void onClick(View view) {
		try {
			UrlOpener.open(view.getContext(), "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
		} catch (ActivityNotFoundException e) {
			Toast.makeText(view.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
		}
	}
}
