/*
 * Runs one service per Arky device, keeping stored Schedule entries in step with BLE data and
 * raising user alerts from it. createListener turns BLE callbacks into coded Messages for
 * actionHandler, so parsing, alert checks and broadcasts run in order on actionThread.
 * processNotification copies the sensor, alarm, charging and battery readings into the matching
 * Schedule, and checkDeviceAlerts then decides on a temperature or lucky notification, limited by
 * the schedule's lastUpdated time and the luckyEnabled flag. ScheduleBinder either arms a daily
 * AlarmManager broadcast for point index 3 or writes the other points to the device. onFwVersion
 * reuses it to push points 0 to 2 once a device reports ready.
 */
package com.pelretro.bpointservice.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.pelretro.bpointservice.R;
import com.pelretro.bpointservice.database.ArkyDao;
import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.Schedule;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.bpointservice.wrapper.arkyDevice.ArkyBleWrapper;
import com.pelretro.bpointservice.wrapper.arkyDevice.ArkyLucky;
import com.pelretro.bpointservice.wrapper.arkyDevice.BleCallback;
import com.pelretro.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Per-device service for Schedule entries. It stores them in an ArkyDao, turns BLE
 * callbacks into broadcasts and notifications, and arms schedule alarms through ScheduleBinder.
 */
public class ArkyService extends DeviceService {

    /**
     * Each notification type has its own channel on Android O and later: type 3 uses the feed
     * channel, 4 the temperature channel and 5 the lucky channel.
     */
    private final String feedChannelId = "Herb2s_feed_time";
    private final String tempChannelId = "Herb2s_temp_warn";
    private final String luckyChannelId = "Herb2s_lucky_cookie";

    final String logTag = getClass().getSimpleName();
    private HandlerThread actionThread;
    private Handler actionHandler;

    public ArkyService(Service service) {
        super(service);

        serviceName = "ArkyService";
        binder = new ScheduleBinder();
        Logger.log(logTag, "onCreate() executed");
        deviceStore = new ArkyDao(this.service);
        // Loads every stored Schedule once. findDeviceByAddress later searches this list for each
        // event.
        devices = (ArrayList<Object>) (ArrayList) deviceStore.getAll();
        actionThread = new HandlerThread("actionHandlerThread");
        actionThread.start();

        actionHandler = new Handler(actionThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                ArkyBleWrapper device = (ArkyBleWrapper) msg.obj;
                // createListener posts 1 for state changes, 2 for received data, 5 for image type
                // changes and 6 when notifications are enabled. Unknown codes are ignored.
                switch (msg.what) {
                    case 1:
                        processStateChange(device);
                        break;
                    case 2:
                        processNotification(device);
                        break;
                    case 4:
                        onPowerWrite(device);
                    case 3:
                        onFirstNotification(device);
                        break;
                    case 5:
                        onCurrentImage(device);
                        break;
                    case 6:
                        onFwVersion(device);
                        break;
                    default:
                        break;

                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Chooses how to alert by type: 3 posts a feeding notification and 4 a temperature
     * notification, and in both the notification id is the type, so a newer alert of a type
     * replaces the older one. Type 5 opens the lucky screen or posts an actionable notification,
     * then mutes itself for a while. Any other type shows nothing. entity is not read.
     */
    public void showNotification(int type, Entity entity, String message) {
        if (type == 3){
            postNotification(
                    type,
                    service.getString(R.string.arky_notification_feeding_title),
                    message,
                    feedChannelId
            );
        } else if (type == 4){
            postNotification(
                    type,
                    service.getString(R.string.arky_notification_temperature_title),
                    message,
                    tempChannelId
            );
        } else if (type == 5) {
            // While a lucky alert is muted, type 5 returns before anything is shown.
            if (!luckyEnabled){
                return;
            }
            ActivityManager activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
            // The list is empty when the app has no task, e.g. only this service runs.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            ComponentName componentName = tasks.isEmpty() ? null : tasks.get(0).topActivity;

            // This intent is only used through the notification's Open action. NEW_TASK with
            // CLEAR_TASK starts ArkyLucky as the only activity in a fresh task.
            Intent intent = new Intent(service, ArkyLucky.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("lucky_index", randomLuckyIndex());
            intent.putExtra("notify_id", type);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras, so Open shows the index picked for the latest alert.
            PendingIntent contentIntent = PendingIntent.getActivity(service, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // When an activity of the package named here is in front, the lucky screen opens at
            // once, with its own random index, instead of posting a notification.
            if (componentName != null && componentName.getPackageName().equals("com.arkyhome.bluetooth")) {
                Intent i = new Intent(service, ArkyLucky.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("lucky_index", randomLuckyIndex());
                service.startActivity(i);
            } else {
                postActionNotification(
                        type,
                        service.getString(R.string.arky_notification_lucky_title),
                        message,
                        luckyChannelId,
                        contentIntent
                );
            }
            // suppress further lucky notifications until the flag is reset
            luckyEnabled = false;
            // The flag comes back after 10 s, so at most one lucky alert appears in each 10 s
            // window.
            resetLuckyFlag();
        }
    }

    /**
     * Serial "01" schedules get temperature alerts and serial "02" schedules get lucky alerts.
     * Other serials get none.
     */
    private void checkDeviceAlerts(Schedule schedule, ArkyBleWrapper device) {
        if (schedule.getSerial().equals("01")){
            // Example: with lastUpdated at 10:00, a reading at 11:30 is 5400000 ms later, below 2
            // × 3600 × 1000 = 7200000, so no alert. A reading at 12:01 may alert. A lastUpdated of
            // 0 never blocks.
            long timeNow = System.currentTimeMillis();
            long lastUpdated = schedule.getLastUpdated();
            //wait at least 2 hours for 2nd notification
            if (schedule.getLastUpdated() != 0 && timeNow - lastUpdated < 2 * 3600 * 1000){
                return;
            }
            Schedule.Threshold offsets = schedule.getOffsets();
            // The value is the battery number that processNotification stored as text, and
            // parseInt throws NumberFormatException if the text is not an integer.
            int temperature = Integer.parseInt(schedule.getTemperature());
            // Example: with offsets enabled, upper 30 and lower 10, a reading of 32 posts the high
            // hint and stamps lastUpdated. A reading of 20 posts nothing and leaves the stamp
            // alone, so the next reading is checked at once.
            if (offsets.enabled && temperature > offsets.upper) {
                showNotification(4, schedule, service.getString(R.string.arky_notification_temperature_high_hint));
                schedule.setLastUpdated(timeNow);
            } else if (offsets.enabled && temperature < offsets.lower) {
                showNotification(4, schedule, service.getString(R.string.arky_notification_temperature_low_hint));
                schedule.setLastUpdated(timeNow);
            }
        } else if (schedule.getSerial().equals("02")){
            // The device alarm is cleared before the notification, so the same alarm reading
            // cannot raise it again on the next update.
            if (schedule.findPoint(5).highlighted && device.isAlarm()) {
                device.clearAlarm();
                showNotification(5, schedule, service.getString(R.string.arky_notification_lucky_hint));
            }
        }
    }

    /**
     * Written on actionThread when a lucky alert is shown, and set back to true on the main thread
     * by resetLuckyFlag.
     */
    private boolean luckyEnabled = true;

    /**
     * The reset is posted to the main looper, so it still fires if actionThread is busy or has
     * quit.
     */
    private void resetLuckyFlag(){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                luckyEnabled = true;
                                                            }
                                                        },
                10000);
    }

    /**
     * nextInt(49) gives 0 to 48, so the index is 1 to 49. For example, 0 maps to 1 and 48 to 49.
     */
    private int randomLuckyIndex() {
        Random random = new Random(System.currentTimeMillis());
        return random.nextInt(49) + 1;
    }

    @Override
    public Object getListener() {
        return createListener();
    }

    private ArkyDao deviceStore;

    @Override
    protected void storeDevice(Object item) {
        Schedule profile = (Schedule) item;
        if (profile.getId() < 0) {
            deviceStore.insert(profile);
        } else {
            deviceStore.update(profile);
        }
    }

    @Override
    protected void removeById(Object item) {
        Schedule schedule = (Schedule) item;
        if (schedule.getId() > 0) {
            deviceStore.delete(schedule.getId());
        }
    }

    @Override
    protected void close() {
        deviceStore.close();
        actionThread.quitSafely();
    }

    /**
     * Copies the device state into the schedule's priority and broadcasts ACTION_CHANGE. The
     * broadcast carries null when no schedule matches the address.
     */
    private void processStateChange(ArkyBleWrapper device) {

        Logger.log(logTag,"processStateChange");
        Schedule schedule = (Schedule) findDeviceByAddress(device.getAddress().toString());
        if (schedule != null) {
            schedule.setPriority(device.getState());
        }

        //add BroadCast
        Intent stateIntent = new Intent("com.bpoint.ACTION_CHANGE");
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", schedule);
        stateIntent.putExtras(bundle);
        service.sendBroadcast(stateIntent);
    }

    private void onFirstNotification(ArkyBleWrapper device) {}

    /**
     * Once notifications are enabled, it pushes points 0, 1 and 2 through the same binder path
     * clients use, and only then requests status and reports ready. Unknown addresses are skipped
     * entirely.
     */
    private void onFwVersion(ArkyBleWrapper device) {
        Schedule schedule = (Schedule) findDeviceByAddress(device.getAddress().toString());
        if (schedule != null) {
            Logger.log(logTag,"processFWVersion");
            ScheduleBinder binder = (ScheduleBinder) ArkyService.this.binder;
            binder.applySchedule(schedule, schedule.findPoint(0));
            binder.applySchedule(schedule, schedule.findPoint(1));
            binder.applySchedule(schedule, schedule.findPoint(2));

            device.checkStatus();
            device.notifyReady();
        }
    }

    /**
     * Refreshes the matching schedule from the device's latest reading, runs the alert checks, and
     * broadcasts the updated schedule. Unknown addresses are ignored.
     */
    private void processNotification(ArkyBleWrapper device) {
        Schedule schedule = (Schedule) findDeviceByAddress(device.getAddress().toString());
        if (schedule != null) {
            Logger.log(logTag,"processNotification");
            // Sensors 0, 1 and 2 map to enabled, locked and repeating. Charging is stored as
            // silent, and the battery level is stored as the temperature string.
            schedule.setEnabled(device.isSensorOn(0));
            schedule.setLocked(device.isSensorOn(1));
            schedule.setRepeating(device.isSensorOn(2));
            schedule.setActive(device.isAlarm());
            schedule.setSilent(device.isCharging());
            // The battery level is written as a plain decimal string, the form that
            // checkDeviceAlerts parses back into an int.
            schedule.setTemperature(String.format("%d", device.getBattery()));

            // The check runs before the broadcast, so any lastUpdated stamp it sets is already in
            // the broadcast schedule.
            checkDeviceAlerts(schedule, device);

            Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", schedule);
            intent.putExtras(bundle);
            service.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts ACTION_DEVICE_UPDATE for a known device. The schedule goes in as a direct
     * Parcelable extra rather than through a Bundle, under the same key.
     */
    private void onPowerWrite(ArkyBleWrapper device) {
        Schedule schedule = (Schedule) findDeviceByAddress(device.getAddress().toString());
        if (schedule != null) {
            Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
            intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", schedule);
            service.sendBroadcast(intent);
            Logger.log(logTag, "uipowerWriteSuccess");
        }


    }

    /**
     * Forwards the image type as image_type with no lookup, so it also runs for unknown addresses.
     */
    private void onCurrentImage(ArkyBleWrapper device) {
        Intent intent = new Intent("com.bpoint.ACTION_CURRENT_IMAGE");
        intent.putExtra("image_type", device.getImageType());
        service.sendBroadcast(intent);
    }

    /**
     * Posts a plain, auto-cancelling notification under id. The channel is created on every call
     * on Android O and later; creating an existing channel id again is allowed and keeps the
     * user's settings.
     */
    private void postNotification(int id, String title, String text, String channelId) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "arky-service",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager channelManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(service.getApplicationContext(), channelId);
            channelManager.createNotificationChannel(channel);
            builder.setContentTitle(title).setContentText(text).setWhen(System.currentTimeMillis()).setShowWhen(true)
                    .setAutoCancel(true).setOngoing(false).setChannelId(channelId).setOnlyAlertOnce(true);
            builder.setSmallIcon(R.drawable.arky_app_icon_withe);
            notificationManager.notify(id, builder.build());
        } else {
            // Before O there are no channels, so sound, vibration (five 1000 ms steps) and red
            // lights (3000 ms on, 3000 ms off) are set on the notification itself.
            Notification.Builder builder = new Notification.Builder(service);
            builder.setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.arky_app_icon_withe_128x128)
                    .setWhen(System.currentTimeMillis()).setShowWhen(true).setDefaults(Notification.DEFAULT_ALL)
                    .setVibrate(new long[]{1000L, 1000L, 1000L, 1000L, 1000L}).setLights(Color.RED, 3000, 3000)
                    .setAutoCancel(true).setOngoing(false);
            notificationManager.notify(id, builder.build());
        }
    }

    /**
     * Same as postNotification, plus an Open action that fires contentIntent. Without a content
     * intent of its own, tapping the notification body only dismisses it.
     */
    private void postActionNotification(int id, String title, String text, String channelId, PendingIntent contentIntent) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "arky-service",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager channelManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(service.getApplicationContext(), channelId);
            channelManager.createNotificationChannel(channel);
            builder.setContentTitle(title).setContentText(text).setWhen(System.currentTimeMillis()).setShowWhen(true)
                    .setAutoCancel(true).setOngoing(false).setChannelId(channelId).setOnlyAlertOnce(true);
            builder.setSmallIcon(R.drawable.arky_app_icon_withe);
            builder.addAction(0, "Open", contentIntent);
            notificationManager.notify(id, builder.build());
        } else {
            Notification.Builder builder = new Notification.Builder(service);
            builder.setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.arky_app_icon_withe_128x128)
                    .setWhen(System.currentTimeMillis()).setShowWhen(true).setDefaults(Notification.DEFAULT_ALL)
                    .setVibrate(new long[]{1000L, 1000L, 1000L, 1000L, 1000L}).setLights(Color.RED, 3000, 3000)
                    .setAutoCancel(true).setOngoing(false);
            builder.addAction(0, "Open", contentIntent);
            notificationManager.notify(id, builder.build());
        }
    }

    /**
     * Every callback that posts work only queues a Message. onCommandWritten and onGattError add
     * nothing to the no-op base.
     */
    private BleCallback createListener() {
        return new BleCallback.NoOpCallback() {

            @Override
            public void onStateChanged(ArkyBleWrapper device) {
                super.onStateChanged(device);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = device;
                actionHandler.sendMessage(msg);

                Logger.log(logTag, "Device: " + device.getAddress() + " uiDeviceStateChange: " + device.getState());
            }

            @Override
            public void onCommandWritten(ArkyBleWrapper device) {
                super.onCommandWritten(device);
            }

            @Override
            public void onGattError(ArkyBleWrapper device) {
                super.onGattError(device);
            }

            @Override
            public void onDataReceived(ArkyBleWrapper device) {
                super.onDataReceived(device);

                Message msg = new Message();
                msg.what = 2;
                msg.obj = device;
                actionHandler.sendMessage(msg);

                Logger.log(logTag, "uiGotNotification");
            }

            @Override
            public void onNotificationsEnabled(ArkyBleWrapper device) {
                super.onDataReceived(device);

                Message msg = new Message();
                msg.what = 6;
                msg.obj = device;
                actionHandler.sendMessage(msg);

                Logger.log(logTag, "uiGotFWVersion");
            }

            // The only posting callback that does not call super first.
            @Override
            public void onImageTypeChanged(ArkyBleWrapper device) {
                Message msg = new Message();
                msg.what = 5;
                msg.obj = device;
                Logger.log(logTag, "uiTargetImgInfo mActionHandler=" + actionHandler);
                actionHandler.sendMessage(msg);
            }
        };
    }

    /**
     * Binder that lets bound clients raise schedule alerts and apply schedule points. Its methods
     * run on the caller's thread, not on actionThread.
     */
    public class ScheduleBinder extends Binder {

        /**
         * Posts the notification for scheduleType with a null message, then reapplies the matching
         * point. The early return skips both while the controller is missing.
         */
        public void scheduleAlarm(Schedule schedule, int scheduleType) {

            Logger.log(logTag, "processScheduleAlarm type = " + scheduleType);
            if (((BPointService)ArkyService.this.service).getController() == null) return;

            ArkyService.this.showNotification(scheduleType, schedule, null);
            // For type 3, the alarm fires at its set time, so that time is no longer in the future
            // and applySchedule arms the same time for the next day.
            applySchedule(schedule, schedule.findPoint(scheduleType));
        }

        /**
         * Index 3 is kept as a wall-clock AlarmManager alarm. Every other index is written to the
         * device through the controller.
         */
        public void applySchedule(Schedule schedule, Schedule.TimeRange entry) {

            Logger.log(logTag, "setSchedulePowerTableByIndex() executed");

            if (entry.index == 3) {

                Calendar calendar = Calendar.getInstance();

                // start must be "H:mm" or "HH:mm". Fewer than two parts throws
                // ArrayIndexOutOfBoundsException, and non-numeric parts throw
                // NumberFormatException.
                String[] parts = entry.start.split(":");
                int hours = Integer.parseInt(parts[0]);
                int minutes = Integer.parseInt(parts[1]);
                int day = calendar.get(Calendar.DATE);

                calendar.set(Calendar.HOUR_OF_DAY, hours);
                calendar.set(Calendar.MINUTE, minutes);
                calendar.set(Calendar.SECOND, 0);

                // Example: at 08:30 a start of "07:15" is already past today, so the alarm moves
                // to tomorrow at 07:15. A start of "09:00" stays today.
                if (calendar.getTimeInMillis() <= System.currentTimeMillis()){
                    // The default lenient Calendar rolls day + 1 past month end, so 31 becomes the
                    // first of the next month.
                    calendar.set(Calendar.DATE, day + 1);
                }

                Parcel parcel = Parcel.obtain();
                schedule.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);

                Intent intent = new Intent("com.bpoint.ACTION_SCHEDULE_ALARM");
                // The schedule travels as marshalled Parcel bytes, not as a Parcelable, so a
                // receiver has to unmarshall them into a Parcel before reading.
                intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", parcel.marshall());
                intent.putExtra("schedule_section", entry.index);

                // The request code, the hash of the device's code, with the same action means each
                // index-3 alarm replaces the previous pending one of that device, and the cancel
                // branch matches it. FLAG_UPDATE_CURRENT refreshes the extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ArkyService.this.service, schedule.getCode().hashCode(),
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmManager = (AlarmManager) ArkyService.this.service.getSystemService(Context.ALARM_SERVICE);
                // A highlighted entry arms the alarm to wake the device. A non-highlighted one
                // cancels any pending alarm with the same request code.
                if (entry.highlighted) {
                    // From API 19 set() may be deferred, so setExact keeps the alarm on time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    }
                } else {
                    alarmManager.cancel(pendingIntent);
                }
            } else {
                BleServiceWrapper controller = ((BPointService)ArkyService.this.service).getController();
                if (controller == null) return;

                ArkyBleWrapper device = (ArkyBleWrapper) controller.getDevice(schedule.getCode());
                // The entry is written in both branches. Only an enabled and highlighted entry
                // also turns on the switch for its index.
                if (entry.enabled) {
                    device.setSchedule(entry);
                    if (entry.highlighted) {
                        device.setSwitch(entry.index, true);
                    }
                } else {
                    device.setSchedule(entry);
                }
            }
        }
    }
}
