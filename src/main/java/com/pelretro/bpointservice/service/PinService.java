/*
 * Keeps the pins loaded from a PinDao and turns BleServiceListener callbacks on VendorDevice
 * objects into app broadcasts. Each callback in createListener only posts a Message carrying an
 * event code and the device. The single action thread dispatches that message to a process method,
 * which finds the Basic item for the device's address in the inherited devices list. Handlers may
 * set the item's priority from the device state or its title from the firmware version, and
 * several send a broadcast. storeDevice, removeById and close act on the store and the thread.
 */
package com.pelretro.bpointservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelretro.bpointservice.database.PinDao;
import com.pelretro.bpointservice.model.Basic;
import com.pelretro.bpointservice.wrapper.ble3.BleServiceListener;
import com.pelretro.bpointservice.wrapper.ble3.VendorDevice;
import com.pelretro.log.Logger;

import java.util.ArrayList;

public class PinService extends DeviceService {
    final String tag = getClass().getSimpleName();

    /**
     * Single looper thread for all process methods, so they run one at a time in posting order.
     */
    private HandlerThread actionThread;
    private Handler actionHandler;

    /**
     * Read once in the constructor and written afterwards by storeDevice and removeById.
     */
    private PinDao pinStore;

    public class LocalBinder extends Binder {
    }

    public PinService(Service svc)
    {
        super(svc);

        this.serviceName = "PinService";
        binder = new LocalBinder();

        Logger.log(tag, "onCreate() executed");
        pinStore = new PinDao(service);
        devices = (ArrayList) pinStore.getAllPins();

        actionThread = new HandlerThread("actionHandlerThread");
        actionThread.start();
        actionHandler = new Handler(actionThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // obj must be a VendorDevice. Code 4 has no case, and any code without a case
                // falls to default and is ignored. For example, onSkipped posts 5, which
                // processDeviceUpdate handles.
                VendorDevice wrapper = (VendorDevice) msg.obj;
                switch (msg.what) {
                    case 1:
                        processStateChange(wrapper);
                        break;

                    case 2:
                        processNotification(wrapper);
                        break;

                    case 3:
                        processWriteDone(wrapper);
                        break;

                    case 5:
                        processDeviceUpdate(wrapper);
                        break;
                    case 6:
                        processFwVersion(wrapper);
                        break;
                    case 7:
                        processCurrentImage(wrapper);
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
        return createListener();
    }

    /**
     * Runs for code 1 (onConnectionChanged) and always broadcasts. For an unknown address it
     * builds a new Basic holding only the state as priority and the address as code; that item is
     * not added to the devices list. The item travels in a Bundle, so Basic must be Parcelable.
     */
    private void processStateChange(VendorDevice deviceWrapper) {
        Logger.log(tag, "processStateChange");
        Basic deviceItem;

        deviceItem = (Basic) findDeviceByAddress(deviceWrapper
                .getAddress().toString());

        if (deviceItem != null) {
            deviceItem.setPriority(deviceWrapper.getState());

        } else {
            deviceItem = new Basic();
            deviceItem.setPriority(deviceWrapper.getState());
            deviceItem.setCode(deviceWrapper.getAddress().toString());
        }

        Intent intent = new Intent("com.bpoint.ACTION_CHANGE");
        Bundle b = new Bundle();
        b.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceItem);
        intent.putExtras(b);
        service.sendBroadcast(intent);

    }

    /**
     * Runs for code 6 (onSessionStart). It stores the firmware version in the item's title, then
     * calls checkStatus and markReady on the device in that order. Nothing is broadcast, and for
     * an unknown address the device calls are skipped too.
     */
    private void processFwVersion(VendorDevice deviceWrapper) {

        Basic deviceItem;

        deviceItem = (Basic) findDeviceByAddress(deviceWrapper
                .getAddress().toString());
        if (deviceItem != null) {

            Logger.log(tag, "processFWVersion");
            deviceItem.setTitle(deviceWrapper.getFwVersion());

            deviceWrapper.checkStatus();
            deviceWrapper.markReady();



        }

    }

    /**
     * Runs for code 2 (onReady). It broadcasts the matched item in a Bundle under DEVICE_BASE, or
     * sends nothing for an unknown address.
     */
    private void processNotification(VendorDevice deviceWrapper) {

        Basic deviceItem;

        deviceItem = (Basic) findDeviceByAddress(deviceWrapper
                .getAddress().toString());
        if (deviceItem != null) {
            Logger.log(tag, "processNotification");

            deviceWrapper.getHelper();

            Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
            Bundle b = new Bundle();
            b.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", deviceItem);
            intent.putExtras(b);
            service.sendBroadcast(intent);
        }

    }

    private void processWriteDone(VendorDevice deviceWrapper) {

        Basic deviceItem;

        deviceItem = (Basic) findDeviceByAddress(deviceWrapper
                .getAddress().toString());

    }



    /**
     * Runs for code 5 (onSkipped). A known device's priority is updated on every call, but the
     * broadcast is sent only once the device's done flag is set. Until then, state changes reach
     * only the in-memory item.
     */
    private void processDeviceUpdate(VendorDevice deviceWrapper) {

        Basic deviceItem;

        deviceItem = (Basic) findDeviceByAddress(deviceWrapper
                .getAddress().toString());
        if (deviceItem != null) {

            deviceItem.setPriority(deviceWrapper.getState());

            if(deviceWrapper.done) {

                Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
                intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", deviceItem);
                service.sendBroadcast(intent);
            }

        }
    }

    /**
     * Runs for code 7 (onImageTypeKnown) without a lookup, so the image type is broadcast for any
     * address. It holds this object's lock while it runs.
     */
    private synchronized void processCurrentImage(VendorDevice deviceWrapper)
    {
        Intent intent = new Intent("com.bpoint.ACTION_CURRENT_IMAGE");
        intent.putExtra("image_type", deviceWrapper.getImageType());
        service.sendBroadcast(intent);
    }

    /**
     * A negative id means the pin is new, so it is inserted; zero or above is updated. For
     * example, id -1 goes to insertPin, while id 0 and id 4 both go to updatePin.
     */
    @Override
    protected void storeDevice(Object newDevice) {
        Basic deviceItem = (Basic) newDevice;

        if (deviceItem.getId() < 0) {
            pinStore.insertPin(deviceItem);
        } else {
            pinStore.updatePin(deviceItem);
        }
    }

    /**
     * Only ids above zero are deleted. A new pin with a negative id, or one with id 0, is left in
     * place in the store.
     */
    @Override
    protected void removeById(Object newDevice) {
        Basic deviceItem = (Basic) newDevice;

        if (deviceItem.getId() > 0) {
            pinStore.deletePin(deviceItem.getId());
        }
    }

    /**
     * Closes the store first, then lets the action thread finish the messages already due.
     * Listeners posting after that get false from sendMessage, and their events are dropped.
     */
    @Override
    protected void close() {
        pinStore.close();
        actionThread.quitSafely();
    }

    /**
     * Callbacks only log and post. onGattError and onWriteComplete post nothing, and
     * onCommandReply leaves out commandId and passes just the device under code 3.
     */
    private BleServiceListener createListener() {
        return new BleServiceListener.NoOpListener()
        {
            @Override
            public void onConnectionChanged(VendorDevice deviceWrapper) {
                super.onConnectionChanged(deviceWrapper);
                Message message = new Message();
                message.what = 1;
                message.obj = deviceWrapper;
                actionHandler.sendMessage(message);
                Logger.log(tag, "Device: " + deviceWrapper.getAddress()
                        + " uiDeviceStateChange: " + deviceWrapper
                        .getState());
            }

            @Override
            public void onGattError(VendorDevice deviceWrapper) {
                super.onGattError(deviceWrapper);
                Logger.log(tag, "uiWriteFail");
            }

            @Override
            public void onReady(VendorDevice deviceWrapper) {
                super.onReady(deviceWrapper);
                Message message = new Message();
                message.what = 2;
                message.obj = deviceWrapper;
                actionHandler.sendMessage(message);
                Logger.log(tag, "uiGotNotification");
            }

            @Override
            public void onSessionStart(VendorDevice deviceWrapper) {
                super.onReady(deviceWrapper);
                Message message = new Message();
                message.what = 6;
                message.obj = deviceWrapper;
                actionHandler.sendMessage(message);
                Logger.log(tag, "uiGotFWVersion");
            }

            @Override
            public void onCommandReply(VendorDevice deviceWrapper, char commandId) {
                super.onCommandReply(deviceWrapper, commandId);
                Message message = new Message();
                message.what = 3;
                message.obj = deviceWrapper;
                actionHandler.sendMessage(message);
                Logger.log(tag, "uiPowerWriteSuccess");
            }

            @Override
            public void onWriteComplete(VendorDevice deviceWrapper) {
                super.onWriteComplete(deviceWrapper);
            }

            @Override
            public void onSkipped(VendorDevice deviceWrapper) {
                super.onSkipped(deviceWrapper);
                Message message = new Message();
                message.what = 5;
                message.obj = deviceWrapper;
                actionHandler.sendMessage(message);
            }

            @Override
            public void onImageTypeKnown(VendorDevice deviceWrapper) {
                super.onSkipped(deviceWrapper);
                Message message = new Message();
                message.what = 7;
                message.obj = deviceWrapper;
                Logger.log(tag,"uiTargetImgInfo mActionHandler=" + actionHandler);
                actionHandler.sendMessage(message);

            }

        };
    }
}
