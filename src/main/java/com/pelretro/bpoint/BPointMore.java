package com.pelretro.bpoint;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bpoint.bluetooth.le.R;

/**
 * Offers handshake, messenger, cart and website; returns the pick as int "result" 1-4, with the
 * caller's "connected_size".
 */
public class BPointMore extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] items = { getString(R.string.more_handshake), getString(R.string.more_messenger),
				getString(R.string.more_cart), getString(R.string.more_website) };
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("result", position + 1);
		// The listed count goes back with the pick; none listed gives the no-handshake dialog.
		intent.putExtra("connected_size", getIntent().getIntExtra("connected_size", 0));
		setResult(RESULT_OK, intent);
		finish();
	}
}
