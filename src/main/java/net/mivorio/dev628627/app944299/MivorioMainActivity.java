/*
 * Shows the home list of screen titles and opens the screen whose class name sits at the same
 * position in a parallel resource array.
 */
package net.mivorio.dev628627.app944299;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the playlist screens by their titles and opens the one tapped.
 */
public class MivorioMainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate calls setContentView(), so the layout exists before findViewById runs.
		super.onCreate(savedInstanceState);
		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_screen_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.main_layout);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The class names must line up with the titles: tapping the third title (position 2) opens
		// the third class name.
		String screen = getResources().getStringArray(R.array.home_screen_classes)[position];
		startActivity(new Intent().setClassName(this, screen));
	}
}
