/*
 * Keeps the bed profiles loaded from a BedDao and turns GATT callbacks on RlbleDevice objects into
 * app broadcasts. The listener built by createListener does no real work on the callback thread:
 * it posts a Message whose what code names the event and whose obj is the device. The single
 * action thread then dispatches that code to a process method. That method matches the device by
 * address to a Profile in the inherited devices list, may copy the device state into its priority,
 * and sends a broadcast. storeDevice and removeById write through to the store, and close releases
 * the store and the thread.
 */
package com.pelretro.bpointservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelretro.bpointservice.database.BedDao;
import com.pelretro.bpointservice.model.Profile;
import com.pelretro.bpointservice.wrapper.gatt2.RlbleDevice;
import com.pelretro.bpointservice.wrapper.gatt2.GattWrapperListener;
import com.pelretro.log.Logger;

import java.util.ArrayList;

/**
 * Fills the inherited service, binder, serviceName and devices fields in its constructor and
 * supplies the profile store and the listener for the DeviceService base.
 */
public class KingtronicService extends DeviceService {
    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    final String tag = getClass().getSimpleName();

    /**
     * One looper thread for every process method, so no two of them run at once and they run in
     * the order their messages were posted.
     */
    private HandlerThread actionThread;
    private Handler actionHandler;

    /**
     * Used for the initial load in the constructor and afterwards only by storeDevice, removeById
     * and close.
     */
    private BedDao deviceStore;

    public class LocalBinder extends Binder {
    }

    public KingtronicService(Service svc) {
        super(svc);

        this.serviceName = "KingtronicService";
        binder = new KingtronicService.LocalBinder();

        Logger.log(tag, "onCreate() executed");
        deviceStore = new BedDao(service);
        // The in-memory device list is filled once here from the store. Later saves through
        // storeDevice go only to the store.
        devices = (ArrayList) deviceStore.getAllProfiles();

        // getLooper returns null for a thread that is not alive, so the thread is started before
        // the handler is bound to its looper.
        actionThread = new HandlerThread("actionHandlerThread");
        actionThread.start();
        actionHandler = new Handler(actionThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every message must carry an RlbleDevice in obj, or the cast throws on the action
                // thread. The what codes come from createListener; for example onAtcaReceived
                // posts 6, which lands in processAlarmFinish.
                RlbleDevice wrapper = (RlbleDevice) msg.obj;
                switch (msg.what) {
                    case 1:
                        processStateChange(wrapper);
                        break;

                    case 2:
                        processNotification(wrapper);
                        break;

                    case 3:
                        processWriteSuccess(wrapper);
                        break;
                    case 4:
                        processProximityWriteSuccess(wrapper);
                        break;

                    case 5:
                        processEmpty(wrapper);
                        break;

                    case 6:
                        processAlarmFinish(wrapper);
                        break;

                    case 7:
                        processDeviceUpdate(wrapper);
                        break;

                    case 8:
                        processStateUpdate(wrapper);
                        break;
                    case 9:
                        processFirstNotification(wrapper);
                        break;
                    case 10:
                        processCurrentImage(wrapper);
                        break;
                    // Codes with no case are dropped without effect.
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public Object getListener() {
        return createListener();
    }

    /**
     * Runs for code 1 (onStateChanged). It copies the wrapper state into the matched profile's
     * priority, then sends ACTION_CHANGE with no extras. The broadcast is sent even when no
     * profile matches the address.
     */
    private void processStateChange(RlbleDevice deviceWrapper) {
        Logger.log(tag, "processStateChange");
        Profile deviceItem;
        Handler devH;

        // findDeviceByAddress yields null when the address is not in the devices list, and each
        // lookup in this class is checked for that before the result is used.
        deviceItem = (Profile) findDeviceByAddress(deviceWrapper
                .getAddress().toString());
        if (deviceItem != null) {
            if (deviceWrapper.getState() == 3) {

                devH = new Handler(Looper.getMainLooper());
                devH.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 200);
            }
        }

        if (deviceItem != null) {
            deviceItem.setPriority(deviceWrapper.getState());
        }

        Intent intent = new Intent("com.bpoint.ACTION_CHANGE");
        service.sendBroadcast(intent);

    }
    /**
     * Runs for code 9 (onAtrFirst). It sends ACTION_DEVICE_UPDATE with the matched profile under
     * the DEVICE_BASE extra. Nothing is sent for an unknown address.
     */
    private void processFirstNotification(RlbleDevice deviceWrapper) {

        Profile deviceItem;

        deviceItem = (Profile) findDeviceByAddress(deviceWrapper
                .getAddress().toString());
        if (deviceItem != null) {
            Logger.log(tag, "processFirstNotification");
            Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
            intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", deviceItem);

            service.sendBroadcast(intent);
        }
    }
    /**
     * Runs for code 2 (onInfoReceived). It sends the same broadcast as processFirstNotification;
     * only the log line differs.
     */
    private void processNotification(RlbleDevice deviceWrapper) {

        Profile deviceItem;

        deviceItem = (Profile) findDeviceByAddress(deviceWrapper
                .getAddress().toString());
        if (deviceItem != null) {
            Logger.log(tag, "processNotification");

            Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
            intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", deviceItem);
            service.sendBroadcast(intent);
        }

    }
    /**
     * Runs for code 3 (onAtcpReceived). It broadcasts the profile without changing it, so
     * receivers see only the fields it already holds.
     */
    private void processWriteSuccess(RlbleDevice deviceWrapper) {

        Profile deviceItem;

        deviceItem = (Profile) findDeviceByAddress(deviceWrapper
                .getAddress().toString());
        if (deviceItem != null) {
            Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
            intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", deviceItem);

            service.sendBroadcast(intent);
            Logger.log(tag, "uipowerWriteSuccess");
        }

    }

    /**
     * Runs for code 4 (onResultReceived) and sends the same broadcast as processWriteSuccess.
     */
    private void processProximityWriteSuccess(RlbleDevice deviceWrapper) {

        Profile deviceItem;

        deviceItem = (Profile) findDeviceByAddress(deviceWrapper
                .getAddress().toString());
        if (deviceItem != null) {

            Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
            intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", deviceItem);

            service.sendBroadcast(intent);
            Logger.log(tag, "uiProximityWriteSuccess");
        }

    }

    private void processEmpty(RlbleDevice deviceWrapper) {

    }

    /**
     * Runs for code 6 (onAtcaReceived). DEVICE_ALARM_FINISH carries no extras; the lookup only
     * decides whether it is sent.
     */
    private void processAlarmFinish(RlbleDevice deviceWrapper) {

        Profile deviceItem;

        deviceItem = (Profile) findDeviceByAddress(deviceWrapper
                .getAddress().toString());
        if (deviceItem != null) {

            Intent intent = new Intent("com.bpoint.DEVICE_ALARM_FINISH");
            service.sendBroadcast(intent);

        }

    }

    /**
     * Runs for code 7 (onAtcqReceived) and broadcasts the matched profile without changing it.
     */
    private void processDeviceUpdate(RlbleDevice deviceWrapper) {

        Profile deviceItem;

        deviceItem = (Profile) findDeviceByAddress(deviceWrapper
                .getAddress().toString());

        if (deviceItem != null) {
            Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
            intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", deviceItem);
            service.sendBroadcast(intent);

        }
    }

    /**
     * Handles code 8. As in processStateChange, the state is copied into priority before sending,
     * so the profile in the ACTION_DEVICE_UPDATE extra already carries the new value. Unlike
     * processStateChange, nothing is sent for an unknown address.
     */
    private void processStateUpdate(RlbleDevice deviceWrapper) {

        Profile deviceItem;
        deviceItem = (Profile) findDeviceByAddress(deviceWrapper
                .getAddress().toString());
        if (deviceItem != null) {
            deviceItem.setPriority(deviceWrapper.getState());
            Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
            intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", deviceItem);

            service.sendBroadcast(intent);
        }

    }
    /**
     * Runs for code 10 (onImageTypeChanged). No profile lookup is made, so the image type is
     * broadcast for any device, known or not.
     */
    private void processCurrentImage(RlbleDevice deviceWrapper)
    {
        Intent intent = new Intent("com.bpoint.ACTION_CURRENT_IMAGE");
        intent.putExtra("image_type", deviceWrapper.getImageType());
        service.sendBroadcast(intent);
    }

    /**
     * A negative id marks a profile not yet in the store, and that profile is inserted; any other
     * id is taken as already stored and is updated. For example, id -1 goes to insert and id 7
     * goes to update.
     */
    @Override
    protected void storeDevice(Object newDevice) {
        Profile deviceItem = (Profile) newDevice;

        if (deviceItem.getId() < 0) {
            deviceStore.insert(deviceItem);
        } else {
            deviceStore.update(deviceItem);
        }
    }

    /**
     * Only positive ids reach the store. An id of 0 is updated by storeDevice but never deleted
     * here.
     */
    @Override
    protected void removeById(Object newDevice) {
        Profile deviceItem = (Profile) newDevice;

        if (deviceItem.getId() > 0) {
            deviceStore.delete(deviceItem.getId());
        }
    }

    /**
     * Closes the store and ends the action thread. The in-memory device list is left as it is.
     */
    @Override
    protected void close() {
        // quitSafely lets messages that are already due run before the looper stops, and it drops
        // delayed ones. After that, sendMessage from a listener returns false and the event is
        // lost.
        deviceStore.close();
        actionThread.quitSafely();
    }

    /**
     * Each callback runs on the caller's thread and only logs and posts; the handling happens
     * later on the action thread. onImageTypeReady and onResponseError only log.
     */
    private GattWrapperListener createListener() {
        return new GattWrapperListener.GattWrapperListenerAdapter() {


            @Override
            public void onStateChanged(RlbleDevice deviceWrapper) {
                super.onStateChanged(deviceWrapper);
                // The device object itself is posted, so the process method calls getState when it
                // runs. If the state changes in between, that value may differ from the one logged
                // just below.
                Message message = new Message();
                message.what = 1;
                message.obj = deviceWrapper;
                actionHandler.sendMessage(message);
                Logger.log(tag, "Device: " + deviceWrapper.getAddress()
                        + " uiDeviceStateChange: " + deviceWrapper
                        .getState());
            }

            @Override
            public void onImageTypeReady(RlbleDevice deviceWrapper) {
                super.onImageTypeReady(deviceWrapper);
                Logger.log(tag, "uiFlashWrite");
            }

            @Override
            public void onResponseError(RlbleDevice deviceWrapper) {
                super.onResponseError(deviceWrapper);
                Logger.log(tag, "uiFailedWrite");
            }

            @Override
            public void onInfoReceived(RlbleDevice deviceWrapper) {
                super.onInfoReceived(deviceWrapper);
                Message message = new Message();
                message.what = 2;
                message.obj = deviceWrapper;
                actionHandler.sendMessage(message);
                Logger.log(tag, "uiGotNotification");
            }

            @Override
            public void onAtrFirst(RlbleDevice deviceWrapper) {
                super.onInfoReceived(deviceWrapper);
                Message message = new Message();
                message.what = 9;
                message.obj = deviceWrapper;
                actionHandler.sendMessage(message);
                Logger.log(tag, "uiGotFirstNotification");
            }

            @Override
            public void onAtcpReceived(RlbleDevice deviceWrapper) {
                super.onAtcpReceived(deviceWrapper);
                Message message = new Message();
                message.what = 3;
                message.obj = deviceWrapper;
                actionHandler.sendMessage(message);
                Logger.log(tag, "uiPowerWriteSuccess");
            }

            @Override
            public void onResultReceived(RlbleDevice deviceWrapper) {
                super.onAtcpReceived(deviceWrapper);
                Message message = new Message();
                message.what = 4;
                message.obj = deviceWrapper;
                actionHandler.sendMessage(message);
                Logger.log(tag, "uiProximityWriteSuccess");
            }

            @Override
            public void onAtcaReceived(RlbleDevice deviceWrapper) {
                super.onAtcaReceived(deviceWrapper);
                Message message = new Message();
                message.what = 6;
                message.obj = deviceWrapper;
                actionHandler.sendMessage(message);
                Logger.log(tag, "uiAlarmWriteSuccess");
            }

            @Override
            public void onAtcqReceived(RlbleDevice deviceWrapper) {
                super.onAtcqReceived(deviceWrapper);
                Message message = new Message();
                message.what = 7;
                message.obj = deviceWrapper;
                actionHandler.sendMessage(message);
            }
            @Override
            public void onImageTypeChanged(RlbleDevice deviceWrapper) {
                super.onAtcqReceived(deviceWrapper);
                Message message = new Message();
                message.what = 10;
                message.obj = deviceWrapper;
                Logger.log(tag,"uiTargetImgInfo mActionHandler=" + actionHandler);
                actionHandler.sendMessage(message);
            }

        };
    }
}
