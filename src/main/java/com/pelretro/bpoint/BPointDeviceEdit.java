/*
 * Shows the devices held by the bound BPointService as a sorted list, lets the user mark and
 * remove them, and shows firmware information or starts an update for connected devices. The
 * service is bound in onCreate, but the views, the adapter and the first device load are only
 * built once the connection arrives. Until then, reloads from onResume or broadcasts do nothing. A
 * shared editMode flag, read by the buttons, the row listeners and the adapter, picks which half
 * of each row layout is shown and whether row clicks toggle selection. Rows are typed by entity
 * serial: plug serials are treated as DeviceProfile and comfort serials as Room, each with its own
 * view holder and listeners.
 */
package com.pelretro.bpoint;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bpoint.bluetooth.le.R;
import com.pelretro.bpoint.utility.BPoint_utility;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.model.DeviceProfile.ImageKind;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.ComfortService;
import com.pelretro.log.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class BPointDeviceEdit extends ListActivity {

	/**
	 * Tag passed to Logger, taken from the runtime class's simple name.
	 */
	final String logTag = getClass().getSimpleName();
	private Context context;

	/**
	 * Both row halves are reassigned by every getView call, so after a layout pass they refer to
	 * the last row inflated, not to any particular row.
	 */
	private LinearLayout normalListView;
	private LinearLayout editListView;
	private TextView editButton;
	private TextView cancelButton;
	private ImageView backButton;
	/**
	 * Read by getView and the row click listeners; a change only shows in the list after the next
	 * notifyDataSetChanged.
	 */
	private Boolean editMode = false; // 编辑修状态

	private DeviceListAdapter adapter;
	/**
	 * Stays null until onServiceConnected; reloadDevices checks it before touching the adapter.
	 */
	private BPointService.LocalBinder serviceBinder;
	DeviceReceiver deviceReceiver;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only because the service is bound in-process and returns its
			// LocalBinder.
			serviceBinder = (BPointService.LocalBinder) service;

			// Views are built here rather than in onCreate, so the layout and the buttons exist
			// only once the service is connected. The adapter is created right after because the
			// button listeners and setDevices reach back into both.
			initViews();
			adapter = new DeviceListAdapter(context);
			setListAdapter(adapter);
			adapter.setDevices(serviceBinder.getDevices());
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BIND_AUTO_CREATE starts the service if needed; the binding is released in onDestroy.
		bindService(new Intent(this, BPointService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
		
		context = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh receiver is made on each resume and unregistered in onPause, so registration and
		// unregistration stay paired one to one.
		deviceReceiver = new DeviceReceiver();
		IntentFilter deviceFilter = new IntentFilter();
		deviceFilter.addAction("com.bpoint.ACTION_CHANGE");
		deviceFilter.addAction("com.bpoint.ACTION_DEVICE_UPDATE");
		deviceFilter.addAction("com.bpoint.COMFORT_FW_UPDATE_READY");
		// Refreshes rows that may have changed while paused. Before the first service connection
		// this does nothing, since serviceBinder is still null.
		reloadDevices();
		registerReceiver(deviceReceiver, deviceFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Logger.log(logTag, "PlugEditActivity onPause()");
		// Must match the registerReceiver in onResume; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(deviceReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(serviceConnection);

		// The adapter is null if the activity is destroyed before the service ever connected.
		if (adapter != null)
			adapter.clear();
		Logger.log(logTag, "PlugEditActivity onDestroy()");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

	}

	private class DeviceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Two of the three actions just reload from the service. The firmware-ready action
			// instead carries the entity to update under the DEVICE_BASE extra.
			String action = intent.getAction();

			if (action.equals("com.bpoint.ACTION_DEVICE_UPDATE")) {
				reloadDevices();
				Logger.log(logTag, "device connected");
			}else if (action.equals("com.bpoint.ACTION_CHANGE")) {
				reloadDevices();
			}else if (action.equals("com.bpoint.COMFORT_FW_UPDATE_READY")) {
				Entity device = (Entity) intent.getParcelableExtra("com.bpoint.BPointUI.DEVICE_BASE");
				openFirmwareUpdate(device);
			}
		}
	}
	
	/**
	 * Returns -1 for any other serial. getIdentifier returns 0 when no drawable has the built
	 * name; for example, the equipment index "fan" looks up "icon03_fan_active".
	 */
	private int getDeviceIconId(Entity device) {
		int imgId = -1;
		// Entities with the plug serial are cast to DeviceProfile to read the equipment index; a
		// different class under that serial would fail the cast.
		if (device.getSerial().equals("bPoint_Plug")) {
			DeviceProfile deviceProfile = (DeviceProfile) device;
			String imgName = "icon03_"+deviceProfile.getEquipmentIndex()+"_active";
			imgId = getResources().getIdentifier(imgName, "drawable", getPackageName());
		}
		else if (device.getSerial().equals("bPointCOMFORT")) {
			String imgName = "icon03_comfort_active";
			imgId = getResources().getIdentifier(imgName, "drawable", getPackageName());
		}
		return imgId;
	}
	
	private void initViews() {
		// The orientation is locked before the content view is set, so the layout is inflated for
		// portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 
		  //以下为获取屏幕宽高的方法
		DisplayMetrics  dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int dw = dm.widthPixels;
		
		setContentView(R.layout.bpoint_device_edit);
		// 左上角返回键
		backButton = (ImageView) findViewById(R.id.bpoint_back);
		
		// 编辑键
		editButton = (TextView) findViewById(R.id.bpoint_edit);
		// 取消键
		cancelButton = (TextView) findViewById(R.id.bpoint_cancel);
		
		// Leaves edit mode and restores the edit button. clearSelection also hides the edit button
		// if the list is empty.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				editMode = false;
				editButton.setText(getString(R.string.bpoint_edit));
				editButton.setTextColor(getResources().getColor(R.color.plugTextColor));
				editButton.setEnabled(true);
				
				cancelButton.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
				
				adapter.clearSelection();
				adapter.notifyDataSetChanged();
			}
		});

		// The same button serves as edit and delete. The first press enters edit mode, relabels
		// the button as delete and disables it. A row click re-enables it once any item is
		// selected, and the next press removes the selected devices through deleteSelected while
		// staying in edit mode.
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editMode = true;
				
				editButton.setText(getString(R.string.common_delete));
				editButton.setTextColor(Color.GRAY);
				editButton.setEnabled(false);
				
				cancelButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.GONE);
				
				adapter.deleteSelected();
				adapter.notifyDataSetChanged();
			}
		});

		// In edit mode this only switches the rows back. Unlike cancel, it does not restore the
		// edit button's text or state and does not clear selections.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 编辑模式返回 ＜ 键 --> 管理模式
				if (editMode) {
					editMode = false;
					cancelButton.setVisibility(View.GONE);
					backButton.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				}
				// 管理模式返回 ＜ 键 --> 上一级
				else {
					onBackPressed();
				}
			}
		});
	}
	
	// STATIC - VIEW HOLDER
	static class PlugViewHolder {
		/**
		 * The row half (normal or edit layout) that receives row clicks; the other fields point
		 * into the same inflated row.
		 */
		LinearLayout container;
		ImageView checkIcon;
		TextView description;
		TextView status;
		ImageView infoIcon;
		ImageView icon;
		ImageView iconEdit;
	}
	
	/**
	 * Same fields as the plug holder; the separate type lets the serial checks cast each row to
	 * its own holder.
	 */
	static class ComfortViewHolder {
		LinearLayout container;
		ImageView checkIcon;
		TextView description;
		TextView status;
		ImageView infoIcon;
		ImageView icon;
		ImageView iconEdit;
	}

	/**
	 * Fills one row from its entity; holder must be the holder type matching the serial. For any
	 * other serial nothing is bound.
	 */
	private void bindDeviceRow(Entity device, Object holder) {
		
		// For DEVICES
		if (device.getSerial().equals("bPoint_Plug")) {
			DeviceProfile deviceProfile = (DeviceProfile) device;
			
			PlugViewHolder plugViewHolder = (PlugViewHolder) holder;
			// 设备描述
			String strDeviceDescription="";
			strDeviceDescription=deviceProfile.getSpaceName()+" > "+deviceProfile.getLocationName()+" > "+deviceProfile.getEquipmentName();
			plugViewHolder.description.setText(strDeviceDescription);

			// 设备状态
			int priority = deviceProfile.getPriority();
			String status="";
			if(priority==3)
			{
				status=getString(R.string.bpoint_edit_connected);
				//判断设备固件版本
				if(BPoint_utility.isFirmwareInRange(deviceProfile)){
					plugViewHolder.infoIcon.setImageResource(R.drawable.firmwareinfo_update_icon);
				}else{
					plugViewHolder.infoIcon.setImageResource(R.drawable.firmwareinfo_icon);
				}
			}else{
				status=getString(R.string.bpoint_edit_disconnected);
				plugViewHolder.infoIcon.setImageResource(R.drawable.disconnectinfo_icon);
			}
			plugViewHolder.status.setText(status);
		
			// 设备图片（非编辑）
			if (deviceProfile.getImage(ImageKind.EQUIPMENT) == null) {
				plugViewHolder.icon.setImageResource(getDeviceIconId(deviceProfile));
			} else {
				plugViewHolder.icon.setImageBitmap(deviceProfile
						.getImage(ImageKind.EQUIPMENT));
			}
			// 设备图片（编辑）
			if (deviceProfile.getImage(ImageKind.EQUIPMENT) == null) {
				plugViewHolder.iconEdit.setImageResource(getDeviceIconId(deviceProfile));
			} else {
				plugViewHolder.iconEdit.setImageBitmap(deviceProfile
						.getImage(ImageKind.EQUIPMENT));
			}
			// 编辑模式 - Check 图标
			if (deviceProfile.getSelected()) {
				plugViewHolder.checkIcon.setImageResource(R.drawable.check_icon);
			} else
				plugViewHolder.checkIcon.setImageResource(R.drawable.uncheck_icon);
		}else if (device.getSerial().equals("bPointCOMFORT")) {
			Room room = (Room) device;
			
			ComfortViewHolder comfortViewHolder = (ComfortViewHolder) holder;
			// 设备描述
			String strDeviceDescription="";
			// Comfort rows end the description with the room mode where plugs show the equipment
			// name, for example space > location > mode.
			strDeviceDescription=room.getSpaceName()+" > "+room.getLocationName()+" > "+room.getMode();
			comfortViewHolder.description.setText(strDeviceDescription);
			
			// 设备状态
			int priority = room.getPriority();
			String status="";
			if(priority==3)
			{
				status=getString(R.string.bpoint_edit_connected);
				//判断设备固件版本
				if(BPoint_utility.isFirmwareInRange(room)){
					comfortViewHolder.infoIcon.setImageResource(R.drawable.firmwareinfo_update_icon);
				}else{
					comfortViewHolder.infoIcon.setImageResource(R.drawable.firmwareinfo_icon);
				}
			}else{
				status=getString(R.string.bpoint_edit_disconnected);
				comfortViewHolder.infoIcon.setImageResource(R.drawable.disconnectinfo_icon);
			}
			comfortViewHolder.status.setText(status);
			
			// 设备图片（非编辑）
			comfortViewHolder.icon.setImageResource(getDeviceIconId(room));
			comfortViewHolder.iconEdit.setImageResource(getDeviceIconId(room));
			
			// 编辑模式 - Check 图标
			if (room.getSelected()) {
				comfortViewHolder.checkIcon.setImageResource(R.drawable.check_icon);
			} else
				comfortViewHolder.checkIcon.setImageResource(R.drawable.uncheck_icon);
		}
	}
	
	/**
	 * Attaches row and info-icon listeners for one row. position is captured, so each click
	 * rereads the entity from the adapter at that index.
	 */
	private void setupItemListeners(final String type, final Object holder, final int position) {
		if (type.equals("bPoint_Plug")) {
			final PlugViewHolder plugViewHolder = (PlugViewHolder) holder;
			plugViewHolder.container.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (editMode) {
						DeviceProfile deviceProfile = (DeviceProfile) adapter.getItem(position);
						if (deviceProfile.getSelected()) {
							deviceProfile.setSelected(false);
						}
						else {
							deviceProfile.setSelected(true);
						}
						// The button is disabled first, then re-enabled as soon as the scan finds
						// any selected item. Deselecting the last item therefore leaves delete
						// disabled.
						editButton.setTextColor(Color.GRAY);
						editButton.setEnabled(false);
						
						for (int i = 0; i < adapter.getCount(); i++) {
							Entity deviceProfileEquip = (Entity) adapter.getItem(i);
							if (deviceProfileEquip.getSelected()) {
								editButton.setTextColor(getResources().getColor(R.color.plugTextColor));
								editButton.setEnabled(true);
								break;
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
			});
			plugViewHolder.infoIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The info dialog opens only for connected devices, that is priority 3.
					DeviceProfile deviceProfile = (DeviceProfile) adapter.getItem(position);
					int priority = deviceProfile.getPriority();
					if(priority != 3)
						return;
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.bpoint_message_dialog, null);
					final TextView msgContent = (TextView) layout.findViewById(R.id.message);
					AlertDialog.Builder builder = new AlertDialog.Builder(BPointDeviceEdit.this, AlertDialog.THEME_HOLO_LIGHT);
					
					String title = deviceProfile.getTitle();
					// Drops the first nine characters and the last one of the title, then removes
					// dots. A title whose middle part reads 1.0.4 yields 104, which fills the
					// message template.
					String fwVersion = title.substring(9, title.length()-1).replace(".", "");
					String strMessage;
					final DeviceProfile deviceProfileSelected = deviceProfile;
					// In range, the positive button starts BPointFwUpdate for this plug and the
					// negative button closes. Otherwise only a close button is offered.
					if(BPoint_utility.isFirmwareInRange(deviceProfile)){
						String template = getString(R.string.bpoint_plug_update_message);
						strMessage = String.format(template, fwVersion);
						builder.setPositiveButton(getString(R.string.bpoint_update), new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openFirmwareUpdate(deviceProfileSelected);
							}
						});
						builder.setNegativeButton(getString(R.string.bpoint_later), null);
					}else{
						String template = getString(R.string.bpoint_plug_fw_message);
						strMessage = String.format(template, fwVersion);
						builder.setPositiveButton(getString(R.string.common_close), null);
					}
					
					msgContent.setText(strMessage);
					builder.setView(layout);
					builder.setCancelable(false);
					
					// The buttons exist only after show(), which is why they are styled here.
					// getButton returns null for a button that was never set, as with the negative
					// one in the close-only dialog.
					AlertDialog dialog = builder.show();
					Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					btn.setTextSize(16);
					btn.setTextColor(getResources().getColor(R.color.plugTextColor));
					btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					btn.setTextSize(16);
					btn.setTextColor(getResources().getColor(R.color.plugTextColor));
				}
			});
		}
		else if (type.equals("bPointCOMFORT")) {
			final ComfortViewHolder comfortViewHolder = (ComfortViewHolder) holder;
			comfortViewHolder.container.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (editMode) {
						Room room = (Room) adapter.getItem(position);
						if (room.getSelected()) {
							room.setSelected(false);
						}
						else {
							room.setSelected(true);
						}
						editButton.setTextColor(Color.GRAY);
						editButton.setEnabled(false);
						
						for (int i = 0; i < adapter.getCount(); i++) {
							Entity item = (Entity) adapter.getItem(i);
							if (item.getSelected()) {
								editButton.setTextColor(getResources().getColor(R.color.plugTextColor));
								editButton.setEnabled(true);
								break;
							}
						}
					}
					// Unlike the plug row, this refresh also runs when not in edit mode.
					adapter.notifyDataSetChanged();
				}
			});
			comfortViewHolder.infoIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final Room room = (Room) adapter.getItem(position);
					int priority = room.getPriority();
					if(priority != 3)
						return;
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.bpoint_message_dialog, null);
					final TextView msgContent = (TextView) layout.findViewById(R.id.message);
					AlertDialog.Builder builder = new AlertDialog.Builder(BPointDeviceEdit.this, AlertDialog.THEME_HOLO_LIGHT);
					
					String title = room.getTitle();
					// Takes the title from its first V up to, but not including, its last
					// character, then removes dots; for example a tail V1.2) becomes V12. The
					// title must contain a V, otherwise indexOf gives -1 and substring throws.
					String fwVersion = title.substring(title.indexOf("V"), title.length()-1).replace(".", "");
					String strMessage;
					if(BPoint_utility.isFirmwareInRange(room)){
						String template = getString(R.string.bpoint_comfort_update_message);
						strMessage = String.format(template, fwVersion);
						builder.setPositiveButton(getString(R.string.bpoint_later), null);
						// For comfort rows the update action sits on the negative button. It asks
						// the device's ComfortService binder to refresh the room rather than
						// opening BPointFwUpdate.
						builder.setNegativeButton(getString(R.string.bpoint_update), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ComfortService.DeviceBinder deviceBinder = (ComfortService.DeviceBinder) serviceBinder.getDeviceData(room);
								deviceBinder.refreshDevice(room);
							}
						});
					}else{
						String template = getString(R.string.bpoint_comfort_fw_message);
						strMessage = String.format(template, fwVersion);
						builder.setPositiveButton(getString(R.string.common_close), null);
					}
					
					msgContent.setText(strMessage);
					builder.setView(layout);
					builder.setCancelable(false);
					
					AlertDialog dialog = builder.show();
					Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					btn.setTextSize(16);
					btn.setTextColor(getResources().getColor(R.color.plugTextColor));
					btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					btn.setTextSize(16);
					btn.setTextColor(getResources().getColor(R.color.plugTextColor));
				}
			});
		}
	}
	
	public class DeviceListAdapter extends BaseAdapter {
		/**
		 * Private copy of the service's list, re-sorted by DeviceComparator on every setDevices
		 * call.
		 */
		private ArrayList<Entity> items = new ArrayList<Entity>();
		private BPoint_utility.DeviceComparator comparator = new BPoint_utility.DeviceComparator();
		private LayoutInflater inflater = getLayoutInflater();

		public DeviceListAdapter(final Context context) {
		}
		
		/**
		 * Unmarks every entity. It also updates edit button visibility because the cancel path
		 * runs through here.
		 */
		public void clearSelection() {
			for (Entity device : items) {
				device.setSelected(false);
			}
			if (items.size() == 0) {
				editButton.setVisibility(View.INVISIBLE);
			}
			else {
				editButton.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Removes each selected entity through the service, then reloads the list from the
		 * service, so items is replaced rather than edited while it is being iterated.
		 */
		public void deleteSelected() {
			for (Entity device : items) {
				if (device.getSelected()) {
					serviceBinder.removeDevice(device);
				}
			}
			adapter.setDevices(serviceBinder.getDevices());
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Entity device = items.get(position);
			Object holder = null;
			
			// A new row is inflated on every call, ignoring the recycled view, so holders are
			// rebuilt each time.
			view = inflater.inflate(R.layout.device_list_item, null);
			normalListView = (LinearLayout) view.findViewById(R.id.deviceListView);
			editListView = (LinearLayout) view.findViewById(R.id.deviceListViewEdit);
			
			// Each row layout holds both a normal and an edit half; editMode shows exactly one of
			// them.
			if(editMode) {
				normalListView.setVisibility(View.GONE);
				editListView.setVisibility(View.VISIBLE);
	        }
	        else {
	        	normalListView.setVisibility(View.VISIBLE);
	        	editListView.setVisibility(View.GONE);
	        }
	        
	        // In edit mode the holder points at the edit-half ids, otherwise at the normal-half
	        // ids. device_info is shared by both halves. Serials other than plug and comfort leave
	        // holder null, and the bind and listener steps then do nothing.
	        if (device.getSerial().equals("bPoint_Plug")) {
	        	holder = new PlugViewHolder();
	        	if (editMode) {
		        	((PlugViewHolder) holder).container = editListView;
		        	((PlugViewHolder) holder).checkIcon = (ImageView) view.findViewById(R.id.edit_device_delete_check);
		        	((PlugViewHolder) holder).description = (TextView) view.findViewById(R.id.device_description_edit);
		        	((PlugViewHolder) holder).icon = (ImageView) view.findViewById(R.id.device_icon_edit);
		        	((PlugViewHolder) holder).iconEdit = (ImageView) view.findViewById(R.id.device_icon_edit);
		        	((PlugViewHolder) holder).status = (TextView) view.findViewById(R.id.device_status_edit);
		        	((PlugViewHolder) holder).infoIcon = (ImageView) view.findViewById(R.id.device_info);
	        	}
	        	else {
	        		((PlugViewHolder) holder).container = normalListView;
	        		((PlugViewHolder) holder).checkIcon = (ImageView) view.findViewById(R.id.edit_device_delete_check);
		        	((PlugViewHolder) holder).description = (TextView) view.findViewById(R.id.edit_device_description);
		        	((PlugViewHolder) holder).icon = (ImageView) view.findViewById(R.id.edit_device_icon);
		        	((PlugViewHolder) holder).iconEdit = (ImageView) view.findViewById(R.id.edit_device_icon);
		        	((PlugViewHolder) holder).status = (TextView) view.findViewById(R.id.edit_device_status);
		        	((PlugViewHolder) holder).infoIcon = (ImageView) view.findViewById(R.id.device_info);
	        	}
	        	view.setTag(holder);
	        }
	        else if (device.getSerial().equals("bPointCOMFORT")) {
	        	holder = new ComfortViewHolder();
	        	if (editMode) {
		        	((ComfortViewHolder) holder).container = editListView;
		        	((ComfortViewHolder) holder).checkIcon = (ImageView) view.findViewById(R.id.edit_device_delete_check);
		        	((ComfortViewHolder) holder).description = (TextView) view.findViewById(R.id.device_description_edit);
		        	((ComfortViewHolder) holder).icon = (ImageView) view.findViewById(R.id.device_icon_edit);
		        	((ComfortViewHolder) holder).iconEdit = (ImageView) view.findViewById(R.id.device_icon_edit);
		        	((ComfortViewHolder) holder).status = (TextView) view.findViewById(R.id.device_status_edit);
		        	((ComfortViewHolder) holder).infoIcon = (ImageView) view.findViewById(R.id.device_info);
	        	}
	        	else {
	        		((ComfortViewHolder) holder).container = normalListView;
	        		((ComfortViewHolder) holder).checkIcon = (ImageView) view.findViewById(R.id.edit_device_delete_check);
		        	((ComfortViewHolder) holder).description = (TextView) view.findViewById(R.id.edit_device_description);
		        	((ComfortViewHolder) holder).icon = (ImageView) view.findViewById(R.id.edit_device_icon);
		        	((ComfortViewHolder) holder).iconEdit = (ImageView) view.findViewById(R.id.edit_device_icon);
		        	((ComfortViewHolder) holder).status = (TextView) view.findViewById(R.id.edit_device_status);
		        	((ComfortViewHolder) holder).infoIcon = (ImageView) view.findViewById(R.id.device_info);
	        	}
	        	view.setTag(holder);
	        }

			// Binding and listener setup both branch on the same serial as the holder choice
			// above, so the holder casts inside them match.
			bindDeviceRow(device, holder);
			setupItemListeners(device.getSerial(), holder, position);

			return view;
		}

		public void setDevices(final ArrayList<Entity> devices) {
			items.clear();
			items.addAll(devices);
			
			// Sorting the copy keeps the service's list order untouched.
			Collections.sort(items, comparator);
			
			// An empty list hides the edit button with INVISIBLE, which keeps its space in the
			// header.
			if (items.size() == 0) {
				editButton.setVisibility(View.INVISIBLE);
			}
			else {
				editButton.setVisibility(View.VISIBLE);
			}
			notifyDataSetChanged();
		}

		public void clear() {
			// Called from onDestroy to drop references to the entities.
			items.clear();
			notifyDataSetChanged();
		}

	}

	/**
	 * open firmware update
	 */
	private void openFirmwareUpdate(Entity deviceProfile) {
		Intent intent = new Intent(BPointDeviceEdit.this, BPointFwUpdate.class);
		Bundle bundle = new Bundle();
		// The entity travels as a Parcelable under the same key the firmware-ready broadcast uses.
		bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE",deviceProfile);
		intent.putExtras(bundle);
		// Request code 0. onActivityResult only passes the result on to super, so nothing is
		// refreshed on return except through onResume.
		startActivityForResult(intent, 0);
	}
	
	private void reloadDevices() {
		// The adapter is created in the same callback that sets serviceBinder, so a non-null
		// binder means the adapter exists.
		if(serviceBinder != null)
			adapter.setDevices(serviceBinder.getDevices());
	}
}
