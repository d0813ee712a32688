/*
 * Lets the user pick an air conditioner brand from a list and start pairing for it. refreshView
 * fills BrandAdapter with localized brand names and preselects the brand saved in the appliance's
 * extra field. A row click moves selectedIndex and redraws the list. The pair button opens
 * ComfortAirConditionerPair with that index. When it returns RESULT_OK, the brand name is saved in
 * extra and this screen closes with RESULT_OK; a cancel from it, or the back button, closes with
 * RESULT_CANCELED.
 */
package com.pelretro.bpoint.comfort;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpointservice.model.Appliance;

import java.util.ArrayList;

public class ComfortAirConditionerSelect extends ComfortBaseActivity {

	final String tag = getClass().getSimpleName();
	
	private ListView listView;
	private BrandAdapter adapter = null;
	private TextView pairButton;
	private ImageView backButton;

	/**
	 * Position in ComfortBrands.getBrands() of the chosen row, or -1 while none is chosen; the
	 * same index is sent to the pair screen.
	 */
	private int selectedIndex = -1;

	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Empties and drops the adapter when the screen stops; refreshView builds a new one.
		if (adapter != null)
			adapter.clearBrands();
		adapter = null;
		
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0: {
			Appliance airConditioner = (Appliance) device.getLastResult();
			if (resultCode == RESULT_CANCELED) {
				// A cancel from the pair screen also closes this screen and passes the cancel up.
				Intent intent = new Intent(context, ComfortSettings.class);
				setResult(resultCode, intent);
				finish();
			}
			else if (resultCode == RESULT_OK) {
				// Saves the raw brand name, not its localized text, so indexOfBrand can find it on
				// a later refreshView.
				airConditioner.extra = ComfortBrands.getBrands().get(selectedIndex);

				Intent intent = new Intent(context, ComfortSettings.class);
				setResult(resultCode, intent);
				finish();
			}
		}
			break;

		default:
			break;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	private void bindViews() {
		pairButton = (TextView) findViewById(R.id.air_conditioner_pairing);
		backButton = (ImageView) findViewById(R.id.bpoint_back);
		listView = (ListView) findViewById(R.id.list);

		pairButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Covers a click made while no row is chosen; refreshView also disables the button
				// in that case.
				if (selectedIndex == -1) {
					return;
				}

				Intent intent = new Intent();
				intent.setClass(context, ComfortAirConditionerPair.class);
				intent.putExtra("index", selectedIndex);

				Bundle bundle = new Bundle();
				bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceBase);
				intent.putExtras(bundle);

				// Request code 0 is the one onActivityResult handles.
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
		});

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ComfortSettings.class);

				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

	}

	private void bindItem(final ViewHolder holder, final int position) {
		// Enables the pair button when the chosen row is drawn, which covers a choice made by a
		// row click.
		if (position == selectedIndex) {
			holder.checkerLayout.setVisibility(View.VISIBLE);
			pairButton.setEnabled(true);
			pairButton.setTextColor(getResources().getColor(R.color.plugTextColor));
		}
		else {
			holder.checkerLayout.setVisibility(View.INVISIBLE);
		}

		String brandName = ComfortBrands.getBrands().get(position);
		String key = BPoint_utility.brandKey(brandName);
		int resId = getResources().getIdentifier(key, "string", getPackageName());
		// Leaves the row text unset when the brand has no string resource.
		if (resId != 0)
			holder.nameText.setText(resId);
	}

	private void bindItemClick(final ViewHolder holder, final int position) {
		holder.rowLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// notifyDataSetChanged redraws the visible rows, which moves the check mark to
				// this one.
				selectedIndex = position;
				adapter.notifyDataSetChanged();
			}
		});
	}

	// ///////////////////////////////////////////////////////////////////////////
	@Override
	protected void onServiceBound() {
		setContentView(R.layout.comfort_air_conditioner_select);

		bindViews();
	}

	@Override
	protected void refreshView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter = new BrandAdapter(context);
				listView.setAdapter(adapter);

				adapter.setBrands(ComfortBrands.getBrands());

				Appliance airConditioner = (Appliance) device.getLastResult();
				// Keeps a row the user picked; while none is picked, picks the row of the brand
				// saved on the appliance, or -1 if none is saved. The pair button is then enabled
				// to match.
				if (selectedIndex == -1)
					selectedIndex = adapter.indexOfBrand(airConditioner.extra);

				// Scrolls the list to the chosen row.
				listView.setSelection(selectedIndex);

				adapter.notifyDataSetChanged();
				
				if (selectedIndex == -1) {
					pairButton.setEnabled(false);
					pairButton.setTextColor(0xff4f4f4f);
				}
				else {
					pairButton.setEnabled(true);
					pairButton.setTextColor(getResources().getColor(R.color.plugTextColor));
				}
			}
		});
	}

	// ///////////////////////////////////////////////////////////////////////////
	public class BrandAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<String> brandNames;

		public BrandAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			brandNames = new ArrayList<String>();
		}

		/**
		 * Searches ComfortBrands.getBrands(), not the localized brandNames, by exact match; a null
		 * or unknown name gives -1, because String.equals(null) is false.
		 */
		public int indexOfBrand(String name) {
			int i;
			for (i = 0; i < ComfortBrands.getBrands().size(); i++) {
				if (ComfortBrands.getBrands().get(i).equals(name)) {
					return i;
				}
			}

			return -1;
		}

		public void clearBrands() {
			brandNames.clear();
		}

		public void setBrands(ArrayList<String> names) {
			brandNames.clear();
			// Keeps only brands that have a string resource, and stores their localized text.
			for (String name : names) {
				String key = BPoint_utility.brandKey(name);
				int resId = getResources().getIdentifier(key, "string", getPackageName());
				if (resId != 0) {
					brandNames.add(getString(resId));
				}
			}

			notifyDataSetChanged();
		}

		public int getCount() {
			return brandNames.size();
		}

		public Object getItem(int position) {
			return brandNames.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on each call, so each holder is bound to this position only.
			convertView = inflater.inflate(R.layout.comfort_air_brand_item, null, false);

			ViewHolder holder = new ViewHolder();
			holder.rowLayout = (LinearLayout) (convertView.findViewById(R.id.air_conditioner_brand_name));
			holder.checkerLayout = (LinearLayout) (convertView.findViewById(R.id.chekcer));
			holder.nameText = (TextView) (convertView.findViewById(R.id.brandname));

			convertView.setTag(holder);

			bindItemClick(holder, position);
			bindItem(holder, position);

			return convertView;
		}

	}

	/**
	 * Holds one row's views; getView builds a holder for each row and tags the row with it.
	 */
	static class ViewHolder {
		LinearLayout rowLayout;
		LinearLayout checkerLayout;
		TextView nameText;
	}

	// ///////////////////////////////////////////////////////////////////////////
}
