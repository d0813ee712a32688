/*
 * Keeps plug profiles in sync with plug devices and exposes control commands to bound clients. The
 * constructor loads every stored profile from the plug database and starts a background looper
 * thread. Device callbacks from the listener are wrapped as messages with a numeric code and
 * queued on that thread. The handler dispatches each code to one handler, which finds the matching
 * profile by device address, updates it and usually broadcasts it to the UI. DeviceBinder methods
 * run on the caller's thread and write power, proximity and schedule settings to the plug, so
 * profiles are changed from both threads.
 */
package com.pelretro.bpointservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelretro.bpointservice.database.PlugDao;
import com.pelretro.bpointservice.model.DeviceProfile;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.bpointservice.wrapper.callback.CameraStateListener;
import com.pelretro.bpointservice.wrapper.callback.PlugDevice;
import com.pelretro.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Inherits service, binder, serviceName, devices and findDeviceByAddress from DeviceService; every
 * handler here relies on findDeviceByAddress matching a device's address string against the loaded
 * profiles.
 */
public class PlugServiceController extends DeviceService {

    /**
     * Per-instance tag for all Logger calls, taken from the runtime class name.
     */
    final String logTag = this.getClass().getSimpleName();

    /* action thread and handler */
    private HandlerThread actionThread;
    /**
     * Bound to actionThread's looper, so all handle methods below run one at a time, in the order
     * their messages arrive.
     */
    private Handler actionHandler;

    /* plugs database */
    private PlugDao plugDao;

    /**
     * The order matters: the binder is installed first, the database is opened before devices are
     * loaded from it, and the thread is started before its looper is read.
     */
    public PlugServiceController(Service s) {
        super(s);
        super.serviceName = "PlugService";
        super.binder = new DeviceBinder();
        Logger.log(logTag, "onCreate() executed");
        /* connect to database */
        plugDao = new PlugDao(service);
        /* load devices */
        devices = (ArrayList<Object>) (ArrayList) plugDao.getAllPlugs();
        /* prepare action loop */
        actionThread = new HandlerThread("actionHandlerThread");
        // HandlerThread.getLooper returns null for a thread that was never started, so start must
        // come first.
        actionThread.start();
        actionHandler = new Handler(actionThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every message queued by buildListener carries a PlugDevice in obj.
                PlugDevice device = (PlugDevice) msg.obj;
                // Codes are set by the listener callbacks: 1 state change, 2 notification, 3 power
                // written, 4 proximity written, 6 alarm written, 7 refresh, 9 firmware version, 10
                // image info; any other code is dropped by default.
                switch (msg.what) {
                    case 1:
                        processStateChange(device);
                        break;
                    case 2:
                        handleNotification(device);
                        break;
                    case 3:
                        handlePowerWrite(device);
                        break;
                    case 4:
                        handleProximityWrite(device);
                        break;
                    case 5:
                        handleUnused(device);
                        break;
                    case 6:
                        handleAlarmFinish(device);
                        break;
                    case 7:
                        handleDeviceRefresh(device);
                        break;
                    case 8:
                        handleStateUpdate(device);
                        break;
                    case 9:
                        handleFwVersion(device);
                        break;
                    case 10:
                        handleImageInfo(device);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Builds a new listener on each call, but every instance feeds the same actionHandler queue.
     */
    @Override
    public Object getListener() {
        return buildListener();
    }

    /**
     * Unlike the other handlers, an unknown address still produces a broadcast: a temporary
     * profile is built with the address as its code. That profile is not added to devices and not
     * stored.
     */
    private void processStateChange(PlugDevice device) {
        Logger.log(logTag, "processStateChange");
        DeviceProfile profile = (DeviceProfile) findDeviceByAddress(device.getAddress().toString());
        if (profile != null)
            profile.setPriority(device.getState());
        else {
            profile = new DeviceProfile();
            profile.setPriority(device.getState());
            profile.setCode(device.getAddress().toString());
        }
        // Power is reported as off on every state change, known profile or not.
        profile.setPowerOn(false);
        // Sent whether or not the device has started, unlike ACTION_DEVICE_UPDATE in the other
        // handlers.
        Intent intent = new Intent("com.bpoint.ACTION_CHANGE");
        Bundle extras = new Bundle();
        extras.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", profile);
        intent.putExtras(extras);
        service.sendBroadcast(intent);
    }

    /**
     * Runs once the firmware version arrives and acts as session setup. It refreshes the profile,
     * writes schedule, proximity and power to the plug, and then issues the four device calls at
     * the end.
     */
    private void handleFwVersion(PlugDevice device) {
        DeviceProfile profile = (DeviceProfile) findDeviceByAddress(device.getAddress().toString());
        if (profile != null) {
            Logger.log(logTag, "processFWVersion");
            profile.setTitle(device.getFwVersion());
            // The slot count is fixed at 5 before checkScheduleOnce and the loops below, so they
            // all walk five slots.
            profile.setSlotCount(5);
            ((DeviceBinder) binder).checkScheduleOnce(profile);

            // A deleted profile is rewritten to the plug from its stored settings with power off.
            // The flag is then cleared, so the next firmware event takes the else branch.
            if (profile.isDeleted()) {
                ((DeviceBinder) binder).setSchedulePowerTable(profile, true);
                ((DeviceBinder) binder).setProximity(profile, true);
                device.writePower(false);
                profile.setDeleted(false);
            } else {
                // With the feature on, every slot is disabled first, so setSchedulePowerTable
                // sends each one as 0, 0, -1.
                if (device.isFeatureOn()) {
                    for (int i = 0; i < profile.getSlotCount(); i++) {
                        profile.getSlot(i).enabled = false;
                    }
                }
                ((DeviceBinder) binder)
                        .setSchedulePowerTable(profile, true);
                ((DeviceBinder) binder).setProximity(profile, true);

                // Power is turned on only for an active profile; otherwise the plug's power is
                // left as it is.
                if (profile.isActive())
                    device.writePower(true);
            }
            // These run after all writes above, for every firmware event whose address matches a
            // profile.
            device.setCurrentTime();
            device.verifyStatus();
            device.startSession();
            device.queryStatus();
        }
    }

    /**
     * Copies power, proximity and firmware version from the device into the profile. Expired
     * one-time slots are cleared before anything is broadcast.
     */
    private void handleNotification(PlugDevice device) {
        DeviceProfile profile = (DeviceProfile) findDeviceByAddress(device.getAddress().toString());
        if (profile != null) {
            Logger.log(logTag, "processNotification");
            profile.setPowerOn(device.isPowerOn());
            profile.setProximityOn(device.isProximityOn());
            profile.setTitle(device.getFwVersion());
            // Same slot rule as the firmware path: feature on disables all slots in the profile.
            if (device.isFeatureOn()) {
                for (int i = 0; i < profile.getSlotCount(); i++) {
                    profile.getSlot(i).enabled = false;
                }
            }

            ((DeviceBinder) binder).checkScheduleOnce(profile);
            // Before the device has started, the profile is still updated but nothing is
            // broadcast.
            if (device.started) {
                Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
                Bundle extras = new Bundle();
                extras.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", profile);
                intent.putExtras(extras);
                service.sendBroadcast(intent);
            }
        }
    }

    /**
     * Mirrors the plug's power into the profile's enabled flag. A broadcast is sent only when the
     * flag actually changes and the device has started; for example, enabled true with power true
     * sends nothing.
     */
    private void handlePowerWrite(PlugDevice device) {
        DeviceProfile profile = (DeviceProfile) findDeviceByAddress(device
                .getAddress().toString());
        if (profile != null) {
            boolean power = device.isPowerOn();
            if (profile.isEnabled() != power) {
                profile.setEnabled(power);
                if (device.started) {
                    Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
                    Bundle extras = new Bundle();
                    extras.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", profile);
                    intent.putExtras(extras);
                    service.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * The proximity flag is always written. Unlike the power handler, a started device broadcasts
     * even when the value did not change.
     */
    private void handleProximityWrite(PlugDevice device) {
        DeviceProfile profile = (DeviceProfile) findDeviceByAddress(device.getAddress().toString());
        if (profile != null) {
            boolean proximity = device.isProximityOn();
            profile.setProximityOn(proximity);
            // Turning proximity on disables slot 0, the slot that setSchedulePower uses as the
            // one time alarm.
            if (proximity) {
                profile.getSlot(0).enabled = false;
            }
            if (device.started) {
                Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
                Bundle extras = new Bundle();
                extras.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", profile);
                intent.putExtras(extras);
                service.sendBroadcast(intent);
            }
        }
    }

    private void handleUnused(PlugDevice device) {

    }

    /**
     * A device value of 0 disables slot 0, the one-time alarm. The finish broadcast is sent for
     * any matching profile, without the started check.
     */
    private void handleAlarmFinish(PlugDevice device) {
        DeviceProfile profile = (DeviceProfile) findDeviceByAddress(device.getAddress().toString());
        if (profile != null) {
            if (device.getDeviceValue() == 0) {
                profile.getSlot(0).enabled = false;
            }
            // Receivers read the profile under the same extra key used by the update broadcasts.
            Intent intent = new Intent("com.bpoint.DEVICE_ALARM_FINISH");
            Bundle extras = new Bundle();
            extras.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", profile);
            intent.putExtras(extras);
            service.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts the stored profile unchanged when the device has started. The extra is put
     * straight on the intent rather than through a Bundle, under the same key.
     */
    private void handleDeviceRefresh(PlugDevice device) {
        DeviceProfile profile = (DeviceProfile) findDeviceByAddress(device.getAddress().toString());
        if (profile != null) {
            device.isPowerOn();
            if (device.started) {
                Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
                intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", profile);
                service.sendBroadcast(intent);
            }
        }
    }

    /**
     * Same priority update as processStateChange, but only for a known profile, and sent as a
     * device update when started.
     */
    private void handleStateUpdate(PlugDevice device) {
        DeviceProfile profile = (DeviceProfile) findDeviceByAddress(device.getAddress().toString());
        if (profile != null) {
            profile.setPriority(device.getState());
            if (device.started) {
                Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
                intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", profile);
                service.sendBroadcast(intent);
            }
        }
    }

    /**
     * Needs no profile; it only broadcasts the device's image type. It is synchronized on the
     * controller instance.
     */
    private synchronized void handleImageInfo(PlugDevice device) {
            Intent intent = new Intent("com.bpoint.ACTION_CURRENT_IMAGE");
            intent.putExtra("image_type", device.getImageType());
            service.sendBroadcast(intent);
    }

    /**
     * Returns the length of slot 0 in whole minutes, computed on today's date. For example, start
     * 22:30 and end 06:15 gives an end before the start, so the end moves to tomorrow. That is
     * 27900 seconds, even, so 27900 / 60 = 465.
     */
    private int calcScheduleMinutes(DeviceProfile profile) {
        Calendar startCal = Calendar.getInstance();
        Calendar stopCal = Calendar.getInstance();

        startCal.set(Calendar.HOUR_OF_DAY, profile.getSlot(0).startHour);
        startCal.set(Calendar.MINUTE, profile.getSlot(0).startMinute);
        startCal.set(Calendar.SECOND, 0);

        stopCal.set(Calendar.HOUR_OF_DAY, profile.getSlot(0).endHour);
        stopCal.set(Calendar.MINUTE, profile.getSlot(0).endMinute);
        stopCal.set(Calendar.SECOND, 0);

        // An end time earlier than the start is taken as an overnight slot ending the next day.
        // Equal times stay 0 seconds apart.
        if (stopCal.before(startCal))
            stopCal.add(Calendar.DAY_OF_MONTH, 1);

        // Milliseconds are not cleared on either calendar, so the division to seconds truncates
        // any leftover fraction.
        long diff = (stopCal.getTimeInMillis() - startCal.getTimeInMillis()) / 1000;

        // After the day shift diff is never negative, so this catches every odd second count and
        // rounds it up by one.
        if ((diff % 2) == 1) {
            diff++;
        }

        // The result is never below 1 minute, so a value from here is never 0, which
        // setSchedulePower sends to switch the one time alarm off.
        if (diff < 60)
            diff = 60;
        // Integer division truncates, so 27900 gives 465 and 90 seconds gives 1.
        return (int) (diff / 60);
    }

    /**
     * A negative id marks a profile not yet in the database, which is inserted. Zero or positive
     * ids are updated.
     */
    @Override
    protected void storeDevice(Object device) {
        DeviceProfile deviceProfile = (DeviceProfile) device;
        if (deviceProfile.getId() < 0)
            plugDao.insertPlug(deviceProfile);
        else
            plugDao.updatePlug(deviceProfile);
    }

    /**
     * Only positive ids reach the database; a profile with id 0 or below is skipped.
     */
    @Override
    protected void removeById(Object device) {
        DeviceProfile deviceProfile = (DeviceProfile) device;
        if (deviceProfile.getId() > 0)
            plugDao.deletePlug(deviceProfile.getId());
    }

    /**
     * quitSafely lets messages already due in the queue run before the looper stops. Messages sent
     * after that are not delivered.
     */
    @Override
    protected void close() {
        plugDao.close();
        actionThread.quitSafely();
    }

    /*
     * places received device events with a what indicator in the action queue.
     */
    private CameraStateListener buildListener() {
        // Each callback calls its super method, then wraps the device in a message with its
        // dispatch code. Handling happens later on actionThread, not on the thread that delivered
        // the callback.
        return new CameraStateListener.NoOpCameraStateListener() {
            @Override
            public void onStateChange(PlugDevice device) {
                super.onStateChange(device);
                // A fresh Message per callback, because a sent message belongs to the queue until
                // it is handled.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(logTag,
                        "Device: " + device.getAddress() + " uiDeviceStateChange: "
                                + device.getState());
            }

            // Plain data writes queue nothing, so no profile changes for them.
            @Override
            public void onDataWritten(PlugDevice device) {
                super.onDataWritten(device);
            }

            // Failed writes are only logged; no profile or broadcast is touched.
            @Override
            public void onWriteFailed(PlugDevice device) {
                super.onWriteFailed(device);
                Logger.log(logTag, "uiFailedWrite");
            }

            @Override
            public void onNotification(PlugDevice device) {
                super.onNotification(device);
                Message msg = new Message();
                msg.what = 2;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(logTag, "uiGotNotification");
            }

            @Override
            public void onFwVersion(PlugDevice device) {
                super.onNotification(device);
                Message msg = new Message();
                // Code 9 routes to handleFwVersion.
                msg.what = 9;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(logTag, "uiGotFWVersion");
            }

            @Override
            public void onPowerWritten(PlugDevice device) {
                super.onPowerWritten(device);
                Message msg = new Message();
                msg.what = 3;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(logTag, "uiPowerWriteSuccess");
            }

            @Override
            public void onProximityWritten(PlugDevice device) {
                super.onPowerWritten(device);
                Message msg = new Message();
                // Code 4 routes to handleProximityWrite.
                msg.what = 4;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(logTag, "uiProximityWriteSuccess");
            }

            @Override
            public void onAlarmWritten(PlugDevice device) {
                super.onAlarmWritten(device);
                Message msg = new Message();
                // Code 6 routes to handleAlarmFinish.
                msg.what = 6;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(logTag, "uiAlarmWriteSuccess");
            }

            @Override
            public void onDeviceRefresh(PlugDevice device) {
                super.onDeviceRefresh(device);
                Message msg = new Message();
                msg.what = 7;
                msg.obj = device;
                actionHandler.sendMessage(msg);
            }

            @Override
            public void onImageInfo(PlugDevice device) {
                super.onDeviceRefresh(device);
                Message msg = new Message();
                msg.what = 10;
                msg.obj = device;
                Logger.log(logTag,
                        "uiTargetImgInfo mActionHandler="
                                + actionHandler);
                // Queued after logging; code 10 routes to handleImageInfo.
                actionHandler.sendMessage(msg);
            }
        };
    }

    /* public class for binding and access other objects */
    public class DeviceBinder extends Binder {

        /*
         * with toggle set: turns proximity off if it is on, clears enabled
         * schedule slots and inverts the power state;
         * otherwise writes the current power state again
         */
        public void setPower(DeviceProfile profile, boolean toggle) {
            // Each binder method gets the BLE controller from the owning service and looks up the
            // plug by profile code. It returns without effect if either is missing. For example,
            // with toggle set, a plug that is powered on with proximity on gets proximity off, its
            // enabled slots cleared and power written off.
            Logger.log(logTag, "setpower() executed");
            BleServiceWrapper controller = ((BPointService) service).getController();
            if (controller == null)
                return;
            PlugDevice plug = (PlugDevice) controller.getDevice(profile.getCode());
            Logger.log(logTag, "service = " + plug);
            if (plug != null) {
                if (toggle) {
                    if (plug.isProximityOn()) {
                        // Inside this branch proximity is on, so active becomes false and
                        // proximity is written off.
                        profile.setActive(!plug.isProximityOn());
                        plug.setDeviceProximity(!plug.isProximityOn());
                    }
                    // Only enabled slots are zeroed on the device and disabled in the profile;
                    // disabled slots are not written.
                    for (int Iter = 0; Iter < profile.getSlotCount(); ++Iter) {
                        if (profile.getSlot(Iter).enabled) {
                            plug.setScheduleTable(Iter, 0, 0);
                            profile.getSlot(Iter).enabled = false;
                        }
                    }

                    // The new power is the inverse of what the plug currently reports.
                    plug.writePower(!(plug.isPowerOn()));
                } else {
                    plug.writePower(plug.isPowerOn());
                }
            }
        }

        /*
         * with fromProfile set writes the profile's active state as proximity,
         * otherwise toggles the profile's proximity-on state
         */
        public void setProximity(DeviceProfile profile, boolean fromProfile) {
            // The fromProfile path changes no profile fields. handleFwVersion uses it in both
            // branches to push the active flag after the schedule table.
            Logger.log(logTag, "setProximity() executed");
            BleServiceWrapper controller = ((BPointService) service).getController();
            if (controller == null)
                return;
            PlugDevice plug = (PlugDevice) controller.getDevice(profile.getCode());
            if (plug != null) {
                if (fromProfile) {
                    plug.setDeviceProximity(profile.isActive());
                } else {
                    // The new state is the opposite of the profile's proximity-on flag, and the
                    // profile's active flag is kept in line with it.
                    boolean proximity = profile.isProximityOn();
                    profile.setActive(!proximity);
                    plug.setDeviceProximity(!proximity);
                }
            }
        }

        /* sets one time alarm to on/off */
        public void setSchedulePower(DeviceProfile profile) {
            // Slot 0 is the one-time alarm. When it is enabled the plug receives its duration in
            // minutes, at least 1 (465 for 22:30 to 06:15); when it is disabled the plug receives
            // 0.
            Logger.log(logTag, "setSchedulePower() executed");
            BleServiceWrapper controller = ((BPointService) service).getController();
            if (controller == null)
                return;
            PlugDevice plug = (PlugDevice) controller.getDevice(profile.getCode());
            if (plug != null) {
                if (profile.getSlot(0).enabled) {
                    plug.setParameter(calcScheduleMinutes(profile));
                } else {
                    plug.setParameter(0);
                }
            }
        }

        /* sets schedule alarm table value by index */
        public void setScheduleSlot(DeviceProfile profile, int idx, int startTime, int endTime) {
            // Times are passed through unconverted, in whatever units the caller uses, via the
            // same three-argument call that setPower uses to zero slots.
            Logger.log(logTag, "setSchedulePowerTableByIndex() executed");
            BleServiceWrapper controller = ((BPointService) service).getController();
            if (controller == null)
                return;
            PlugDevice plug = (PlugDevice) controller.getDevice(profile.getCode());
            if (plug != null) {
                plug.setScheduleTable(idx, startTime, endTime);    /* set by index */
            }
        }

        /* sets schedule alarm table value by index, with snooze */
        public void setScheduleSlotRange(DeviceProfile profile, int idx, int startTime, int endTime, int snooze) {
            // Same as setScheduleSlot but adds the snooze value through the extended table call.
            Logger.log(logTag, "setSchedulePowerTableByIndex() executed");
            BleServiceWrapper controller = ((BPointService) service).getController();
            if (controller == null)
                return;
            PlugDevice plug = (PlugDevice) controller.getDevice(profile.getCode());
            if (plug != null) {
                plug.setScheduleTableExt(idx, startTime, endTime, snooze);    /* set by index */
            }
        }

        /*
         * writes every schedule slot; times are sent as minutes of the day,
         * disabled slots as 0, 0, -1
         */
        public void setSchedulePowerTable(DeviceProfile profile, boolean evening) {
            // For example, an enabled slot from 07:30 to 08:15 with snooze 10 is sent as index,
            // 450, 495, 10.
            Logger.log(logTag, "setSchedulePowerTable() executed");
            BleServiceWrapper controller = ((BPointService) service).getController();
            if (controller == null)
                return;
            int startTime;
            int endTime;
            PlugDevice plug = (PlugDevice) controller.getDevice(profile.getCode());
            if (plug != null) {
                // Every slot index up to the profile's slot count is written, so disabled slots
                // overwrite whatever the plug held at that index.
                for (int iter = 0; iter < profile.getSlotCount(); ++iter) {
                    DeviceProfile.Slot slot = profile.getSlot(iter);

                    if (slot.enabled) {
                        // Minutes since midnight: 7 * 60 + 30 = 450.
                        startTime = slot.startHour * 60 + slot.startMinute;
                        endTime = slot.endHour * 60 + slot.endMinute;

                        plug.setScheduleTableExt(iter, startTime, endTime, slot.snoozeMinutes);
                    } else
                        plug.setScheduleTableExt(iter, 0, 0, -1);
                }
            }
        }

        /* disables one time slots whose end time has passed */
        public void checkScheduleOnce(DeviceProfile profile) {
            // Changes only profile flags and writes nothing to the plug. It still returns early
            // when no controller or plug is found, leaving slots untouched.
            Logger.log(logTag, "CheckSchedulePowerTableOnceOnOff() executed");
            BleServiceWrapper controller = ((BPointService) service).getController();
            if (controller == null)
                return;
            PlugDevice plug = (PlugDevice) controller.getDevice(profile.getCode());
            if (plug != null) {
                for (int iter = 0; iter < profile.getSlotCount(); ++iter) {
                    DeviceProfile.Slot slot = profile.getSlot(iter);
                    if (isScheduleSlotDue(slot))
                        slot.enabled = false;
                }
            }
        }

        /**
         * A slot is due only if it is enabled, has no snooze and has been triggered. Its end time
         * is placed on the day of the last trigger, or on the next day if the trigger came after
         * that end. For example, triggered at 23:00 with end 06:00, the end moves to 06:00 the
         * next day, so 07:00 then is due.
         */
        public boolean isScheduleSlotDue(DeviceProfile.Slot slot) {
            Calendar triggerCal;
            Calendar endCal;

            int endHour;
            int endMin;

            long curTime;


            if (slot.enabled) {
                // Slots with a snooze are never due here, so checkScheduleOnce keeps them enabled.
                if (slot.snoozeMinutes != 0)
                    return false;
                curTime = Calendar.getInstance().getTimeInMillis();
                triggerCal = Calendar.getInstance();

                endHour = slot.endHour;
                endMin = slot.endMinute;
                endCal = Calendar.getInstance();


                // -1 means the slot has never triggered, so there is no end time to compare.
                if (slot.lastTriggered == -1)
                    return false;
                triggerCal.setTimeInMillis(slot.lastTriggered);
                endCal.setTimeInMillis(slot.lastTriggered);
                endCal.set(Calendar.HOUR_OF_DAY, endHour);
                endCal.set(Calendar.MINUTE, endMin);
                endCal.set(Calendar.SECOND, 0);

                // A trigger exactly at the end time counts as the same day. For example, triggered
                // 05:00 with end 06:00, checked at 05:30, is not due.
                if (triggerCal.getTimeInMillis() <= endCal.getTimeInMillis()) {
                    if (curTime >= endCal.getTimeInMillis())
                        return true;
                } else {
                    endCal.add(Calendar.DATE, 1);
                    if (curTime >= endCal.getTimeInMillis()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
