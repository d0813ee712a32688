package com.pelretro.bpointservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelretro.bpointservice.database.CandleDao;
import com.pelretro.bpointservice.model.Device;
import com.pelretro.bpointservice.wrapper.gatt.CandleDevice;
import com.pelretro.bpointservice.wrapper.gatt.CandleDeviceCallback;
import com.pelretro.log.Logger;

import java.util.ArrayList;

/**
 * Keeps the stored candle devices in memory and handles CandleDevice callbacks on its own
 * HandlerThread. Each event is processed in arrival order, off the thread that delivered the
 * callback.
 */
public class CandleService extends DeviceService
{
    final String TAG = getClass().getSimpleName();
    private CandleDao candleManager;

    private HandlerThread actionThread;
    private Handler actionHandler;

    public CandleService(Service service)
    {
        super(service);
        serviceName = "CandleService";
        binder = new LocalBinder();
        Logger.log(TAG, "onCreate() executed");

        candleManager = new CandleDao(service);
        // devices starts as everything the DAO holds; later code casts each element to Device.
        devices = (ArrayList<Object>)(ArrayList<?>) candleManager.getAll();

        actionThread = new HandlerThread("actionHandlerThread");
        actionThread.start();

        // msg.what selects the step and msg.obj must be a CandleDevice. Codes not listed in the
        // switch are ignored.
        actionHandler = new Handler(actionThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                CandleDevice updatedDevice = (CandleDevice)msg.obj;

                switch(msg.what)
                {
                    case 0:
                        processPair(updatedDevice);
                        break;
                    case 1:
                        processStateChange(updatedDevice);
                        break;
                    case 2:
                        processNotification(updatedDevice);
                        break;
                    case 3:
                        processPowerWrite(updatedDevice);
                        break;
                    case 5:
                        processDeviceUpdate(updatedDevice);
                        break;
                    case 6:
                        processFWVersion(updatedDevice);
                        break;
                    case 7:
                        processCurrentImage(updatedDevice);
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

    private void processPair(CandleDevice updatedDevice)
    {
        Logger.log(TAG, "processPair");
        Device localDevice = (Device)findDeviceByAddress(updatedDevice.getDevice().toString());
        // pair() runs only when pairState is 2, and the non-zero test adds nothing to that; sync()
        // runs in every case.
        if (updatedDevice.pairState != 0 && updatedDevice.pairState == 2) {
            updatedDevice.pair();
        }
        updatedDevice.sync();
    }

    /**
     * Priority holds the connection state. An address not in the list gets a temporary Device with
     * the address as its code. That Device is broadcast but neither added to devices nor stored.
     */
    private void processStateChange(CandleDevice updatedDevice)
    {
        Logger.log(TAG, "processStateChange");
        Device localDevice = (Device)findDeviceByAddress(updatedDevice.getDevice().toString());

        if(localDevice != null)
        {
            localDevice.setPriority(updatedDevice.getConnectionState());
        }
        else{
            localDevice = new Device();
            localDevice.setPriority(updatedDevice.getConnectionState());
            localDevice.setCode(updatedDevice.getDevice().toString());
        }

        Intent intent = new Intent("com.bpoint.ACTION_CHANGE");
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", localDevice);
        intent.putExtras(bundle);
        service.sendBroadcast(intent);
    }

    /**
     * Does nothing for unknown addresses. The firmware version is kept in the title. Stored
     * channel values are pushed to the device for channels 0 to getMaxChannels()-1 before sync and
     * refresh; with 3 channels, it copies 0, 1 and 2.
     */
    private void processFWVersion(CandleDevice updatedDevice)
    {
        Device localDevice = (Device)findDeviceByAddress(updatedDevice.getDevice().toString());
        if(localDevice != null)
        {
            Logger.log(TAG, "processFWVersion");
            localDevice.setTitle(updatedDevice.getFirmwareVersion());
            int maxCh = localDevice.getMaxChannels();
            for(int i=0;i<maxCh;i++){
                updatedDevice.setChannel(i, localDevice.getChannel(i));
            }

            updatedDevice.sync();
            updatedDevice.refresh();
        }
    }

    /**
     * Copies the settings, power, control, control mode and state reported by the device onto the
     * stored Device and broadcasts it. Nothing is persisted here, and notifications from unknown
     * addresses are dropped.
     */
    private void processNotification(CandleDevice updatedDevice)
    {
        Device localDevice = (Device)findDeviceByAddress(updatedDevice.getDevice().toString());
        if (localDevice != null)
        {
            Logger.log(TAG, "processNotification");

            Device deviceExt = updatedDevice.getDeviceInfo();

            localDevice.setSettings(deviceExt.getSettings().first, deviceExt.getSettings().second, deviceExt.getSettings().third);
            localDevice.setPowered(deviceExt.getPowered());
            localDevice.setControl(deviceExt.getControl().type, deviceExt.getControl().values.first, deviceExt.getControl().values.second, deviceExt.getControl().values.third);
            localDevice.setControlMode(deviceExt.getControlMode());
            localDevice.setState(deviceExt.getState());

            Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", localDevice);
            intent.putExtras(bundle);
            service.sendBroadcast(intent);

        }
    }

    private void processPowerWrite(CandleDevice updatedDevice) {
        Device localDevice = (Device) findDeviceByAddress(updatedDevice.getDevice().toString());
    }

    /**
     * For known devices, the priority is updated in any case. The broadcast carries no extras and
     * is sent only when notifyUpdate is set.
     */
    private void processDeviceUpdate(CandleDevice updatedDevice) {
        Device localDevice = (Device) findDeviceByAddress(updatedDevice.getDevice().toString());

        if(localDevice != null)
        {
            localDevice.setPriority(updatedDevice.getConnectionState());

            if(updatedDevice.notifyUpdate == true) {
                Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
                service.sendBroadcast(intent);
            }
        }
    }

    /**
     * Does not look up the stored device; it only forwards the image type.
     */
    private synchronized void processCurrentImage(CandleDevice localDevice)
    {
        Intent intent = new Intent("com.bpoint.ACTION_CURRENT_IMAGE");
        intent.putExtra("image_type", localDevice.getImageType());
        service.sendBroadcast(intent);
    }

    /**
     * A negative id means the device is not stored yet, so it is inserted; zero and positive ids
     * are updated.
     */
    @Override
    protected void handleDevice(Object device)
    {
        Device device1 = (Device)device;
        if (device1.getId() < 0) {
            candleManager.insert(device1);
        } else {
            candleManager.update(device1);
        }
    }

    /**
     * Only positive ids are deleted; zero and negative ids are left alone.
     */
    @Override
    protected void removeById(Object device)
    {
        Device device1 = (Device)device;
        if (device1.getId() > 0)
            candleManager.delete(device1.getId());
    }

    /**
     * Closes the DAO and leaves the in-memory list untouched.
     */
    @Override
    protected void clearDevices()
    {
        candleManager.close();
    }

    /**
     * Each callback posts a new Message to actionHandler instead of working inline, so the process
     * methods run one at a time on the action thread.
     */
    private CandleDeviceCallback createListener()
    {
        return new CandleDeviceCallback.Adapter()
        {
            @Override
            public void onStateChanged(CandleDevice device)
            {
                super.onStateChanged(device);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(TAG, "Device: "+device.getDevice()+" uiDeviceStateChange: "+device.getConnectionState());
            }

            // Write failures are only logged; nothing is posted.
            @Override
            public void onWriteFailed(CandleDevice device)
            {
                super.onWriteFailed(device);
                Logger.log(TAG, "uiWriteFail");
            }

            @Override
            public void onNotification(CandleDevice device)
            {
                super.onNotification(device);
                Message msg = new Message();
                msg.what = 2;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(TAG, "uiGotNotification");
            }

            @Override
            public void onFirmwareVersion(CandleDevice device)
            {
                super.onNotification(device);
                Message msg = new Message();
                msg.what = 6;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(TAG, "uiGotFWVersion");
            }

            @Override
            public void onPowerWritten(CandleDevice device, char powerState)
            {
                super.onPowerWritten(device, powerState);
                Message msg = new Message();
                msg.what = 3;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(TAG, "uiPowerWriteSuccess");
            }

            @Override
            public void onEvent(CandleDevice device)
            {
                super.onEvent(device);
            }

            @Override
            public void onUpdate(CandleDevice device)
            {
                super.onUpdate(device);
                Message msg = new Message();
                msg.what = 4;
                msg.obj = device;
                actionHandler.sendMessage(msg);
            }

            @Override
            public void onTargetImageInfo(CandleDevice device)
            {
                super.onUpdate(device);
                Message msg = new Message();
                msg.what = 7;
                msg.obj = device;
                Logger.log(TAG, "uiTargetImgInfo mActionHandler="+actionHandler);
                actionHandler.sendMessage(msg);
            }
        };
    }

    public class LocalBinder extends Binder {

    }

}
