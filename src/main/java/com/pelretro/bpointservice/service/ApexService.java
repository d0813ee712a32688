/*
 * Runs one service per bedding device that keeps stored Preferences profiles in step with BLE
 * events and drives the device's alarm side. BLE callbacks from createListener only post a coded
 * Message to actionHandler, so the profile updates and broadcasts all run one after another on
 * actionThread. The devices list is loaded from BedDao once in the constructor, and every handler
 * finds its profile in that list by the device address. The AlarmBinder methods reach the hardware
 * through the controller of the owning BPointService and need that service to be a BPointService.
 * close() shuts the store and the worker thread.
 */
package com.pelretro.bpointservice.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelretro.bpointservice.ApexAlarmNotification;
import com.pelretro.bpointservice.database.BedDao;
import com.pelretro.bpointservice.model.Preferences;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.bpointservice.wrapper.ble.BleServiceCallback;
import com.pelretro.bpointservice.wrapper.ble.BeddingDevice;
import com.pelretro.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Per-device service for Preferences profiles. It keeps them in a BedDao, turns BLE
 * callbacks into broadcasts, and exposes alarm control through AlarmBinder.
 */
public class ApexService extends DeviceService {

    final String  logTag = getClass().getSimpleName();
    private HandlerThread actionThread;
    private Handler actionHandler;

    public ApexService(Service service) {
        super(service);

        serviceName = "ApexService";
        binder = new AlarmBinder();
        Logger.log(logTag, "onCreate() executed");
        deviceStore = new BedDao(this.service);
        // Every stored profile is read once here. The cast through a raw ArrayList only changes
        // the static type, and findDeviceByAddress later searches these rows.
        devices = (ArrayList<Object>) (ArrayList) deviceStore.getAll();
        // actionThread supplies the looper for actionHandler, so each posted event is handled in
        // arrival order on this one thread rather than on the thread that raised the callback.
        actionThread = new HandlerThread("actionHandlerThread");
        actionThread.start();

        actionHandler = new Handler(actionThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                BeddingDevice device = (BeddingDevice) msg.obj;
                // The codes come from createListener: 1 from onConnectionState, 2 from
                // onAtrReceived, 3 from onVersionReceived and 4 from onImageTypeReceived. Any
                // other code is ignored.
                switch (msg.what) {
                    case 1:
                        onStateChange(device);
                        break;
                    case 2:
                        onNotification(device);
                        break;
                    case 3:
                        onFwVersion(device);
                        break;
                    case 4:
                        onCurrentImage(device);
                        break;
                    default:
                        break;

                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public Object getListener() {
        // Each call builds a new callback adapter, but every adapter posts to the same
        // actionHandler and so shares this service's profiles.
        return createListener();
    }

    private BedDao deviceStore;

    /**
     * Copies the device's connection state into the matching profile's priority and broadcasts
     * ACTION_CHANGE. When no stored profile matches the address, the broadcast still goes out,
     * with a null profile extra.
     */
    private void onStateChange(BeddingDevice device) {

        Logger.log(logTag,"processStateChange");
        Preferences profile = (Preferences) findDeviceByAddress(device.getAddress().toString());
        if (profile != null) {
            // The state is kept as the priority, and AlarmBinder.scheduleAlarm tests that priority
            // against 3 before it switches the device on.
            profile.setPriority(device.getState());
        }

        //add BroadCast
        Intent stateIntent = new Intent("com.bpoint.ACTION_CHANGE");
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", profile);
        stateIntent.putExtras(bundle);
        service.sendBroadcast(stateIntent);
    }

    /**
     * Runs when the firmware version arrives. It stores the version string as the profile title,
     * then sends the time, a status request and the ready report in that order. None of these run
     * for an unknown address.
     */
    private void onFwVersion(BeddingDevice device) {
        Logger.log(logTag,"processFWVersion");
        Preferences profile = (Preferences) findDeviceByAddress(device.getAddress().toString());
        if (profile != null) {
            profile.setTitle(device.getFirmwareVersion());
            device.setCurrentTime();
            device.checkStatus();
            device.reportReady();
        }
    }

    /**
     * Broadcasts ACTION_DEVICE_UPDATE with the profile for a known device. Nothing on the profile
     * changes here, and unknown addresses are dropped without a log entry.
     */
    private void onNotification(BeddingDevice device) {
        Preferences profile = (Preferences) findDeviceByAddress(device.getAddress().toString());
        if (profile != null) {
            Logger.log(logTag,"processNotification");
            Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", profile);
            intent.putExtras(bundle);
            service.sendBroadcast(intent);
        }
    }

    /**
     * Needs no profile lookup. It forwards the device's image type as the image_type extra, even
     * for an unknown address.
     */
    private void onCurrentImage(BeddingDevice device) {
        Intent intent = new Intent("com.bpoint.ACTION_CURRENT_IMAGE");
        intent.putExtra("image_type", device.getImageType());
        service.sendBroadcast(intent);
    }

    @Override
    protected void storeDevice(Object item) {
        Preferences profile = (Preferences)item;
        if (profile.getId() < 0) {
            deviceStore.insert(profile);
        } else {
            deviceStore.update(profile);
        }
    }

    @Override
    protected void removeById(Object item) {
        Preferences profile = (Preferences) item;
        if (profile.getId() > 0) {
            deviceStore.delete(profile.getId());
        }
    }

    @Override
    protected void close() {
        deviceStore.close();
        // quitSafely lets messages that are already due be handled before the looper ends. Every
        // message here is posted for immediate delivery.
        actionThread.quitSafely();
    }

    /**
     * Callbacks that only call super add nothing. onGattFail only logs. The other four post their
     * device under codes 1 to 4 for actionHandler.
     */
    private BleServiceCallback createListener() {
        return new BleServiceCallback.CallbackAdapter() {

            @Override
            public void onConnectionState(BeddingDevice device) {
                super.onConnectionState(device);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = device;
                actionHandler.sendMessage(msg);

                Logger.log(logTag, "Device: " + device.getAddress() + " uiDeviceStateChange: " + device.getState());
            }

            @Override
            public void onUnknownCommand(final BeddingDevice device) {
                super.onUnknownCommand(device);
            }

            @Override
            public void onCommandAck(final BeddingDevice device) {
                super.onCommandAck(device);
            }

            @Override
            public void onGattFail(final BeddingDevice device) {
                super.onGattFail(device);
                Logger.log(logTag, "uiFailedWrite");
            }

            @Override
            public void onAtrReceived(final BeddingDevice device) {
                super.onAtrReceived(device);

                Message msg = new Message();
                msg.what = 2;
                msg.obj = device;
                actionHandler.sendMessage(msg);

                Logger.log(logTag, "uiGotNotification");
            }

            @Override
            public void onVersionReceived(final BeddingDevice device) {
                super.onVersionReceived(device);

                Message msg = new Message();
                msg.what = 3;
                msg.obj = device;
                actionHandler.sendMessage(msg);

                Logger.log(logTag, "uiGotFirstNotification");
            }

            @Override
            public void onImageTypeReceived(BeddingDevice device) {
                super.onImageTypeReceived(device);

                Message msg = new Message();
                msg.what = 4;
                msg.obj = device;
                Logger.log(logTag, "uiTargetImgInfo mActionHandler=" + actionHandler);
                actionHandler.sendMessage(msg);
            }
        };
    }

    /**
     * Binder handed to clients that are bound to this service. Each method returns quietly when
     * BPointService has no controller yet, and acts only when the controller knows the profile's
     * code.
     */
    public class AlarmBinder extends Binder {

        /**
         * When the profile's status is enabled and its priority is 3, it turns the massage switch
         * on. It then always opens ApexAlarmNotification for any device the controller knows.
         * scheduleType is only logged.
         */
        public void scheduleAlarm(Preferences profile, int scheduleType) {

            Logger.log(logTag, "processScheduleAlarm type = " + scheduleType);

            // The cast fails with ClassCastException unless the wrapped service is a
            // BPointService.
            BleServiceWrapper controller = ((BPointService)ApexService.this.service).getController();
            if (controller == null) return;

            BeddingDevice device = (BeddingDevice) controller.getDevice(profile.getCode());
            if (device != null) {

                if (profile.getStatus().enabled && profile.getPriority() == 3) {
                    device.setMassageSwitch(1);
                    if ("bpoint".equals("apexcare")){
                        device.setAutoMode(1);
                    }
                }

                //Launch System Alert
                Intent it = new Intent(ApexService.this.service, ApexAlarmNotification.class);
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP with
                // SINGLE_TOP delivers to an instance that is already on top instead of stacking a
                // second alert.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", profile);
                it.putExtras(bundle);
                ApexService.this.service.startActivity(it);
            }
        }

        /**
         * The sound value goes to setMassageSwitch unchanged, and an unknown code does nothing.
         */
        public void setNotifyType(Preferences profile, int sound){
            BleServiceWrapper controller = ((BPointService)ApexService.this.service).getController();
            if (controller == null) return;

            BeddingDevice device = (BeddingDevice) controller.getDevice(profile.getCode());
            if (device != null) {
                device.setMassageSwitch(sound);
            }
        }

        /**
         * Arms or cancels a one-shot ACTION_SNOOZE_ALARM broadcast for the profile, and only while
         * the controller knows its device.
         */
        public void snoozeAlarm(Preferences profile, boolean snooze) {
            BleServiceWrapper controller = ((BPointService)ApexService.this.service).getController();
            if (controller == null) return;

            if ((BeddingDevice) controller.getDevice(profile.getCode()) != null) {
                //Set Alarm
                Service serviceContext = ApexService.this.service;
                AlarmManager alarmManager = (AlarmManager) serviceContext.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent("com.bpoint.ACTION_SNOOZE_ALARM");
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", profile);
                intent.putExtras(bundle);
                // Section 0 marks the broadcast as a snooze rather than a scheduled section.
                intent.putExtra("schedule_section", 0);
                // The cancel branch works only because this intent matches the scheduled one: same
                // action and request code, the hash of the profile's code, so each profile keeps its
                // own snooze. Extras are not part of the match. FLAG_ONE_SHOT lets the pending
                // intent fire only once.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(serviceContext, profile.getCode().hashCode(),
                        intent, PendingIntent.FLAG_ONE_SHOT);

                // The snooze is 9 × 60 × 1000 = 540000 ms, so a snooze at 07:00:00 fires at
                // 07:09:00 wall-clock time and wakes the device.
                if (snooze) {
                    Calendar calendar = Calendar.getInstance();
                    // From API 19 plain set() may be deferred, so setExact is used there. Below
                    // that, set() already fires on time.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis() + 9 * 60 * 1000L, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis() + 9 * 60 * 1000L, pendingIntent);
                    }
                } else {
                    // Cancelling with the matching pending intent removes a pending snooze. With
                    // none pending it has no effect.
                    alarmManager.cancel(pendingIntent);
                }
            }
        }
    }
}
