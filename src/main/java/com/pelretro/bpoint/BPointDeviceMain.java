/*
 * Main device screen: it lists the Bluetooth plug and comfort devices held by a bound
 * BPointService and keeps that list in step with the service's broadcasts and with results from
 * child screens. onCreate builds the views and adapter, registers DeviceReceiver and binds the
 * service. Once connected, refreshDevices loads the service's priority-3 devices. Broadcasts and
 * activity results feed entities through DeviceAdapter.addDevice into upsertDevice, which keeps
 * the list sorted. serviceBinder and adapter are shared by all these paths, and most calls on
 * serviceBinder assume the connection has arrived. Handshake mode starts from the More screen's
 * result with closeAllDevices(true) and ends with closeAllDevices(false) when the handshake screen
 * returns.
 */
package com.pelretro.bpoint;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.comfort.ComfortChoose;
import com.pelretro.bpoint.comfort.ComfortDeviceItemView;
import com.pelretro.bpoint.smartplug.PlugDeviceConfig;
import com.pelretro.bpoint.smartplug.PlugDeviceView;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpoint.utility.PageAdapter;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.log.Logger;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public class BPointDeviceMain extends Activity {
	final String tag = getClass().getSimpleName();
	private ListView deviceList;
	private DeviceAdapter adapter = null;
	private RelativeLayout editLayout;
	private ImageView addButton, moreButton;
	private ProgressBar progressBar;
	/**
	 * Holds this activity, set in onCreate; listeners, intents and the adapter's item views use it
	 * as their Context.
	 */
	private Context context;
	private ActivityManager activityManager;
	/**
	 * The same instance registered in onCreate must be passed to unregisterReceiver in onDestroy.
	 */
	DeviceReceiver receiver;

	/**
	 * Null until onServiceConnected runs; updateIndicators, showQuickStart, upsertDevice and
	 * several result cases call it without a null check.
	 */
	private BPointService.LocalBinder serviceBinder;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder localBinder) {
			// The binder is cast to the service's LocalBinder, which gives direct calls into
			// BPointService; onServiceDisconnected leaves this reference in place.
			serviceBinder = (BPointService.LocalBinder) localBinder;
			refreshDevices();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);

		Logger.log(tag, "onCreate()");
		context = this;
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Must run before the receiver and binding are set up, because both callbacks reach into
		// the adapter and views created here.
		initScreen();

		receiver = new DeviceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bpoint.ACTION_CHANGE");
		filter.addAction("com.bpoint.ACTION_DEVICE_UPDATE");
		filter.addAction("com.pelretro.bpoint.ACTION_SERVICE_START");
		filter.addAction("com.bpoint.ACTION_SERVICE_STOP");
		filter.addAction("com.bpoint.DEVICE_ALARM_FINISH");
		filter.addAction("com.bpoint.ACTION_FW_UPDATE");
		// On Android 13 and later the receiver is registered as not exported, so only broadcasts
		// sent from inside this app are delivered; older versions take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);

		Intent service = new Intent(this, BPointService.class);
		// BIND_AUTO_CREATE starts the service if needed; the connection arrives later on the main
		// thread, so the list stays empty until refreshDevices runs.
		bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);

	}

	protected void onStart() {
		Logger.log(tag, "onStart()");
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.log(tag, "onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log(tag, "onDestroy()");
		// The list is emptied before the adapter reference is dropped; receiver and binding are
		// released next, mirroring onCreate.
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}

		unregisterReceiver(receiver);
		unbindService(serviceConnection);
	}

	/**
	 * Set only by the exit dialog's OK button; once true, the next back press takes the default
	 * path and the activity finishes.
	 */
	boolean exitConfirmed = false;

	@Override
	public void onBackPressed() {

		if (exitConfirmed == true) {
			super.onBackPressed();
			return;
		}

		var view = getLayoutInflater().inflate(R.layout.bpoint_message_dialog,
				null);
		var text = (TextView) view.findViewById(R.id.message);
		var builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		text.setText(getString(R.string.common_exit));
		builder.setPositiveButton(getString(R.string.common_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitConfirmed = true;
						// Re-enters this method with the flag now set, so the early branch calls
						// super.onBackPressed.
						onBackPressed();
					}
				});

		builder.setNegativeButton(getString(R.string.common_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.setView(view);
		// Not cancelable, so the back key or an outside touch cannot dismiss it; only the two
		// buttons close it.
		builder.setCancelable(false);
		var dialog = builder.show();

		// Add custom style
		var button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setTextSize(16);
		button.setTextColor(getResources().getColor(R.color.plugTextColor));

		button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		button.setTextSize(16);
		button.setTextColor(getResources().getColor(R.color.plugTextColor));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Request codes used by this class: 1 edit, 2 scan/add, 3 device config, 5 more, 6
        // handshake. Codes 0 and 4 can arrive through launch.
        switch (requestCode)
        {
            case 0:
                // A cancelled result does nothing.
                if (resultCode == RESULT_CANCELED) {}
                else if (resultCode == RESULT_OK)
                {
                    // The service saves the entity first. The adapter then upserts it using the
                    // returned entity's priority.
                    Entity entity = (Entity) data.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
                    serviceBinder.saveDevice(entity);
                    adapter.addDevice(entity);
                }

                break;

            case 1: // Edit view change result
                // Devices deleted there are gone from the service; the list is rebuilt from it.
                adapter.clear();
                refreshDevices();
                break;

            case 2: // Add view closed
                if (resultCode == RESULT_OK)
                {
                    Entity entityTemp = (Entity)
                            data.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
                    if (serviceBinder != null)
                    {
                        // The scan screen hands back a parcel copy; the service's own instance is
                        // looked up by getDevice and saved, while the copy goes to the adapter for
                        // its code and priority.
                        Entity target = (Entity) serviceBinder.getDevice(entityTemp);
                        serviceBinder.saveDevice(target);
                        adapter.addDevice(entityTemp);
                    }
                }

                break;

            case 3: // Device config closed
                if (resultCode == RESULT_OK)
                {
                    Entity entityTemp = (Entity)
                            data.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
                    if (serviceBinder != null)
                    {
                        // Config screens return the edited entity, which the service stores before
                        // the list is updated with it.
                        serviceBinder.saveDevice(entityTemp);
                        adapter.addDevice(entityTemp);
                    }
                }

                break;

            case 4:
                if (resultCode == RESULT_OK)
                {
                    Entity entity = (Entity) data.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
                    // Only the list changes here; nothing is passed to the service.
                    adapter.addDevice(entity);
                }

                break;

            case 5: // More result
                if (resultCode == RESULT_OK)
                {
                    // More puts an action code in "result"; a missing extra gives -1, which
                    // matches no case, so nothing happens.
                    int action = data.getIntExtra("result", -1);
                    switch (action) {
                        case 1:
                            // A count of 0, the default when the extra is absent, leads to the
                            // dialog that explains no handshake is possible.
                            openHandshake(data.getIntExtra("connected_size", 0));
                            break;

                        case 2:
                            openMessenger();
                            break;

                        case 3:
                            openCart();
                            break ;

                        case 4:
                            openWebsite();
                            break;
                    }

                    break;
                }

                break;

            case 6: // Handshake result
                // Disable handshake mode
                serviceBinder.closeAllDevices(false);
                break;
        }
	}

	// BroadcastReceiver class
	private class DeviceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			var action = intent.getAction();

			if (action.equals("com.bpoint.ACTION_CHANGE")) {
				var entity = (Entity) intent
						.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
				changeDevice(entity);
			} else if (action.equals("com.bpoint.ACTION_DEVICE_UPDATE")) {
				var entity = (Entity) intent
						.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
				updateDevice(entity);
			} else if (action.equals("com.pelretro.bpoint.ACTION_SERVICE_START")
					|| action.equals("com.bpoint.ACTION_SERVICE_STOP")) {
				// Start and stop only empty the list; it is filled again through later device
				// broadcasts or a refresh.
				adapter.clear();
			} else if (action.equals("com.bpoint.DEVICE_ALARM_FINISH")) {
				// Alarm completion is treated like a normal device update.
				updateDevice((Entity) intent.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE"));
			} else if (action.equals("com.bpoint.ACTION_SCHEDULE_ALARM")) {
			}
		}
	}

	/**
	 * Unlike changeDevice, this has no null check and does not toggle the quick-start pager.
	 */
	private void updateDevice(final Entity device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.addDevice(device);
				adapter.notifyDataSetChanged();
				updateIndicators(device);
			}
		});
	}

	private void changeDevice(final Entity device) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A broadcast without the entity extra yields null and is ignored.
				if (device == null)
					return;

				adapter.addDevice(device);
				adapter.notifyDataSetChanged();
				updateIndicators(device);
				// The pager appears once the list is empty; for example, if the only listed device
				// arrives with priority 2, upsert removes it, the count becomes 0 and the guide is
				// shown.
				showQuickStart(adapter.getCount() == 0);
			}
		});
	}

	private void updateIndicators(Entity device) {
		// Hidden first and set visible if any listed entity's firmware passes
		// BPoint_utility.isFirmwareInRange, so it clears once no such entity remains.
		updateIndexIcon.setVisibility(View.GONE);
		for (int i = 0; i < adapter.getCount(); i++) {
			Entity entity = (Entity) adapter.getItem(i);
			if (BPoint_utility.isFirmwareInRange(entity))
				updateIndexIcon.setVisibility(View.VISIBLE);
		}

		// The edit entry depends on the service's device count, which can differ from what the
		// adapter lists.
		if (serviceBinder.getDevices().size() > 0)
			editLayout.setVisibility(View.VISIBLE);
		else
			editLayout.setVisibility(View.GONE);
	}

	// Quick start guide
	private ViewPager viewPager;
	private CirclePageIndicator indicator;
	private ArrayList<View> pages;
	private ImageView updateIndexIcon;

	/**
	 * Views are looked up again on every call because the disable branch drops these references.
	 */
	private void showQuickStart(boolean enable) {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pages = new ArrayList<View>();
		LayoutInflater inflater;

		if (enable) {
			inflater = getLayoutInflater();
			pages.add(inflater.inflate(R.layout.qsg_page1, null));

			viewPager.setAdapter(new PageAdapter(pages));
			indicator.setViewPager(viewPager);
			// With the single page added above the indicator stays hidden; it shows only when
			// there are two or more pages.
			if (pages.size() > 1)
				indicator.setVisibility(View.VISIBLE);
			else
				indicator.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);

		} else {
			indicator.setVisibility(View.GONE);
			viewPager.setVisibility(View.GONE);
			pages.clear();

			pages = null;
			indicator = null;
			viewPager = null;
		}

		if (serviceBinder.getDevices().size() > 0)
			editLayout.setVisibility(View.VISIBLE);
		else
			editLayout.setVisibility(View.GONE);
	}

    private void openHandshake(int connectedSize) {
        // More than zero connected devices offers the handshake; zero shows an information-only
        // dialog.
        showHandshakeDialog(connectedSize > 0);
    }

    private void openMessenger() {
        String url = "http://m.me/examplepage";
        // getDisplayLanguage returns the language name in the default locale's own language, so a
        // Chinese locale yields the string compared below.
        String language = Locale.getDefault().getDisplayLanguage();
        if (language.equals("中文")) {
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

	private void openCart() {
        String url = "http://www.vendor.example/en/cart";

        String language = Locale.getDefault().getDisplayLanguage();
        // A Chinese display language switches to the regional cart page.
        if (language.equals("中文"))
            url = "http://www.vendor.example/tw/cart";

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void openWebsite() {
        String url = "http://www.vendor.example/en";
        String language = Locale.getDefault().getDisplayLanguage();
        // The same language test picks the regional home page.
        if (language.equals("中文"))
            url = "http://www.vendor.example/tw";

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

	/**
	 * Finds the views, creates the adapter and wires the edit, add and more buttons to request
	 * codes 1, 2 and 5, which onActivityResult handles.
	 */
	private void initViews(int w, int h) {
		editLayout = (RelativeLayout) findViewById(R.id.bpoint_edit);
		addButton = (ImageView) findViewById(R.id.bpoint_add);
		moreButton = (ImageView) findViewById(R.id.bpoint_more);
		progressBar = (ProgressBar) findViewById(R.id.bpoint_handshake_progressbar);
		// Tints the indeterminate spinner with the app text color using MULTIPLY.
		progressBar.getIndeterminateDrawable().setColorFilter(
				getResources().getColor(R.color.plugTextColor),
				android.graphics.PorterDuff.Mode.MULTIPLY);

		updateIndexIcon = (ImageView) findViewById(R.id.bpoint_update_index);

		deviceList = (ListView) findViewById(R.id.deviceListView);
		adapter = new DeviceAdapter(context);
		deviceList.setAdapter(adapter);

		final Intent editIntent = new Intent(this, BPointDeviceEdit.class);
		editLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				serviceBinder.getDevices().size();
				startActivityForResult(editIntent, 1);
				overridePendingTransition(R.anim.flip_left_in,
						R.anim.flip_left_out);
			}
		});

		final Intent addIntent = new Intent(this, BPointDeviceScan.class);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivityForResult(addIntent, 2);
			}
		});

		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent more = new Intent(context, BPointMore.class);
				// The listed device count is sent to More; onActivityResult reads the same key
				// back to choose the handshake dialog.
				more.putExtra("connected_size", adapter.getCount());
				startActivityForResult(more, 5);
				overridePendingTransition(R.anim.flip_left_in,
						R.anim.flip_left_out);
			}
		});
	}

	private void initScreen() {
		// Set fixed orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Screen size info
		var metrics = new DisplayMetrics();
		// Fills metrics with the default display's pixel size.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		var w = metrics.widthPixels;
		var h = metrics.heightPixels;
		setContentView(R.layout.bpoint_device_main);
		initViews(w, h);
	}

	private void showHandshakeDialog(boolean yes) {
		var view = getLayoutInflater().inflate(R.layout.bpoint_message_dialog,
				null);
		var text = (TextView) view.findViewById(R.id.message);
		var builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		if (yes == true) {
			// Set text
			text.setText(getString(R.string.more_handshake_msg));

			builder.setPositiveButton(
					getString(R.string.more_handshake_common_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(context,
									BPointHandshake.class);
							// The handshake screen is started with code 6 and handshake mode is
							// then switched on; the code 6 result switches it off.
							startActivityForResult(intent, 6);
							overridePendingTransition(R.anim.flip_left_in,
									R.anim.flip_left_out);
							requestHandshake();
						}
					});

			builder.setNegativeButton(
					getString(R.string.more_handshake_common_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			builder.setView(view);
			builder.setCancelable(false);
			var dialog = builder.show();

			// Add custom style
			var button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			button.setTextSize(16);
			button.setTextColor(getResources().getColor(R.color.plugTextColor));

			button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			button.setTextSize(16);
			button.setTextColor(getResources().getColor(R.color.plugTextColor));
		} else {
			// Set text
			text.setText(getString(R.string.more_no_handshake_msg));

			builder.setPositiveButton(getString(R.string.more_handshake_know),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			builder.setView(view);
			builder.setCancelable(false);
			var dialog = builder.show();

			// Add custom style
			var button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			button.setTextSize(16);
			button.setTextColor(getResources().getColor(R.color.plugTextColor));
		}
	}

	private void requestHandshake() {
		// Passing true turns handshake mode on; the code 6 result passes false.
		serviceBinder.closeAllDevices(true);
	}

	public void openDeviceConfig(Entity device) {
		Intent intent = new Intent();

		// The serial picks the config screen; any other serial returns without launching, so no
		// code 3 result arrives.
		if (device.getSerial().equals("bPoint_Plug")) {
			intent.setClass(this, PlugDeviceConfig.class);
			var bundle = new Bundle();
			bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", device);
			intent.putExtras(bundle);
		} else if (device.getSerial().equals("bPointCOMFORT")) {
			intent.setClass(this, ComfortChoose.class);
			var bundle = new Bundle();
			bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", device);
			intent.putExtras(bundle);
		} else {
			return;
		}

		startActivityForResult(intent, 3);
	}

	public int getIconId(String deviceLabel) {
		// getIdentifier returns 0 when no drawable has this name; for example, a label "plug" is
		// looked up as icon03_plug_active.
		String name = "icon03_" + deviceLabel + "_active";
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}

	// Retrieve locations
	public void localizeLocation(Entity deviceEntity) {
		String name, id;

		// Only plug entities are handled; the comfort branch does nothing.
		if (deviceEntity.getSerial().equals("bPoint_Plug")) {
			// Plug entities are assumed to be DeviceProfile instances; the cast fails otherwise.
			DeviceProfile btDevice = (DeviceProfile) deviceEntity;
			id = btDevice.getLocationIndex().toLowerCase();

			// Four compound names get underscores; for example, "LivingRoom" becomes "livingroom",
			// then "living_room", looked up as config_location_name_living_room.
			if (id.equals("diningroom"))
				id = "dining_room";
			else if (id.equals("guestroom"))
				id = "guest_room";
			else if (id.equals("livingroom"))
				id = "living_room";
			else if (id.equals("studyroom"))
				id = "study_room";

			// The normalized index is written back even when no matching string exists.
			btDevice.setLocationIndex(id);

			name = "config_location_name_" + id;
			int nameId = getResources().getIdentifier(name, "string",
					this.getPackageName());

			// getIdentifier returns 0 for a missing resource, so an unknown location keeps its
			// current name.
			if (nameId > 0)
				btDevice.setLocationName(getResources().getString(nameId));

		} else if (deviceEntity.getSerial().equals(
				"bPointCOMFORT")) {
		}
	}

	/**
	 * Same scheme for the equipment index. For example, "RiceCooker" becomes "rice_cooker" and is
	 * looked up as config_device_name_rice_cooker. The localized text goes into setEquipmentName.
	 */
	public void localizeDeviceType(Entity deviceEntity) {
		String name, id;

		if (deviceEntity.getSerial().equals("bPoint_Plug")) {
			DeviceProfile btDevice = (DeviceProfile) deviceEntity;
			id = btDevice.getEquipmentIndex().toLowerCase();

			if (id.equals("coffeemaker"))
				id = "coffee_maker";
			else if (id.equals("modem&router"))
				id = "modem_router";
			else if (id.equals("nightlight"))
				id = "night_light";
			else if (id.equals("readinglight"))
				id = "reading_light";
			else if (id.equals("ricecooker"))
				id = "rice_cooker";
			else if (id.equals("tablelamp"))
				id = "table_lamp";
			else if (id.equals("waterboiler"))
				id = "water_boiler";

			// Written back before the lookup, so the stored index is normalized even if no string
			// matches.
			btDevice.setEquipmentIndex(id);

			name = "config_device_name_" + id;
			int nameId = getResources().getIdentifier(name, "string",
					this.getPackageName());

			// A zero identifier leaves the equipment name unchanged.
			if (nameId > 0)
				btDevice.setEquipmentName(getResources().getString(nameId));

		} else if (deviceEntity.getSerial().equals(
				"bPointCOMFORT")) {
		}
	}

	// Retrieve the localized space name from the string resources
	public void localizeDeviceName(Entity deviceEntity) {
		String name, id;

		if (deviceEntity.getSerial().equals("bPoint_Plug")) {
			DeviceProfile btDevice = (DeviceProfile) deviceEntity;
			// Space indexes are only lowercased; unlike location and equipment, no underscores are
			// inserted.
			id = btDevice.getSpaceIndex().toLowerCase();
			btDevice.setSpaceIndex(id);

			name = "config_space_name_" + id;
			int nameId = getResources().getIdentifier(name, "string",
					this.getPackageName());

			if (nameId > 0)
				btDevice.setSpaceName(getResources().getString(nameId));

		} else if (deviceEntity.getSerial().equals(
				"bPointCOMFORT")) {
		}
	}

	public BPointService.LocalBinder getService() {
		// Null until the service connection has arrived.
		return this.serviceBinder;
	}

	public void launch(Intent intent, int requestCode) {
		// Public so other objects can start screens whose results come back through
		// onActivityResult.
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Backing list for the device ListView, kept sorted by DeviceComparator; the constructor
	 * ignores its argument and item views use the activity's context field.
	 */
	public class DeviceAdapter extends BaseAdapter {
		private BPoint_utility.DeviceComparator comparator = new BPoint_utility.DeviceComparator();
		private ArrayList<Entity> devices = new ArrayList<>();

		public DeviceAdapter(Context context) {
		}

		public void addDevice(Entity device) {
			// The lock is the entity passed in, so it orders calls that share that object but not
			// calls with different entities.
			synchronized (device) {
				upsertDevice(device);
			}
		}

		/**
		 * Matches on getCode. An unknown device is added only when its priority is 3 or 2, and
		 * what is stored is the service's own device object from getDevice, not the entity
		 * passed in. A known device is removed unless its priority is 3; with priority 3 the
		 * stored item stays as it is. For example, a listed device arriving with priority 2 drops
		 * out, and an unlisted one with priority 1 changes nothing. Every call re-sorts and
		 * notifies the list.
		 */
		public void upsertDevice(Entity device) {
			boolean targetIncluded = false;
			Entity target = null;

			for (var item : devices) {
				// The first item with an equal code counts as the match; getCode must not be null.
				if (item.getCode().equals(device.getCode())) {
					targetIncluded = true;
					target = item;
					break;
				}
			}

			if (!targetIncluded) {
				if (device.getPriority() == 3
						|| device.getPriority() == 2) {
					Entity entityTemp = (Entity) serviceBinder
							.getDevice(device);
					devices.add(entityTemp);
				}
			} else if (device.getPriority() != 3) {
				devices.remove(target);
			}

			Collections.sort(devices, comparator);
			notifyDataSetChanged();
		}

		public void clear() {
			devices.clear();
			notifyDataSetChanged();
		}

		public int getCount() {
			return devices.size();
		}

		public Object getItem(int pos) {
			return devices.get(pos);
		}

		public long getItemId(int pos) {
			// The position is the id, so ids shift whenever a re-sort reorders the list.
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			// A new view is built on every call and convertView is not reused; serials other than
			// the two known types get no view.
			var device = devices.get(pos);
			View view = null;

			if (device.getSerial().equals("bPoint_Plug"))
				view = new PlugDeviceView(context, device);
			else if (device.getSerial().equals("bPointCOMFORT"))
				view = new ComfortDeviceItemView(context, device);

			if (view != null) {
				((DeviceItem) view).setListeners();
				((DeviceItem) view).bind(device);
				// The tag holds the serial, which records the type of view built.
				view.setTag(device.getSerial());
			}

			return view;
		}
	}

	/**
	 * Posts to the UI thread because the adapter and views may only be touched there.
	 */
	private void refreshDevices() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Returns early when called before the service connection exists.
				if (serviceBinder == null)
					return;

				for (var device : serviceBinder.getDevices()) {
					// Only priority-3 devices are loaded; upsert leaves an already listed
					// priority-3 item in place, so repeated refreshes add no duplicates.
					if (device.getPriority() == 3)
						adapter.upsertDevice(device);
				}

				// The quick-start guide is shown when no device was loaded and hidden otherwise.
				showQuickStart(adapter.getCount() == 0);
			}
		});
	}
}
