package com.pelretro.bpoint;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bpoint.bluetooth.le.R;

/**
 * Offers handshake, messenger, cart and website; returns the pick as int "result" 1-4.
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
		setResult(RESULT_OK, intent);
		finish();
	}
}
