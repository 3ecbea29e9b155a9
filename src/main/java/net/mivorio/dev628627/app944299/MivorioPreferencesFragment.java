/*
 * Preference fragment whose onCreatePreferences adds nothing, so it shows an empty preference
 * screen.
 */
package net.mivorio.dev628627.app944299;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

}
