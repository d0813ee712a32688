/*
 * Tracks candle devices: the constructor loads stored devices from CandleDao into the inherited
 * list and starts a background HandlerThread. Listeners from getListener turn device callbacks
 * into Messages whose what code picks a process method, so that work runs one message at a time on
 * actionThread, in the order the messages were posted. The process methods look up the stored
 * Device by the callback device's address, copy state into it, and announce changes through
 * broadcast Intents that carry the Device. storeDevice, removeById and close go through the same
 * CandleDao, and close also stops the thread.
 */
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
import com.pelretro.bpointservice.wrapper.gatt.CandleDeviceListener;
import com.pelretro.log.Logger;

import java.util.ArrayList;

public class CandleService extends DeviceService
{
    /**
     * getClass() is resolved at run time, so this reads "CandleService" here and a subclass's own
     * name in a subclass.
     */
    final String TAG = getClass().getSimpleName();
    /**
     * Opened in the constructor and closed in close(); it backs the initial device list and every
     * insert, update and delete.
     */
    private CandleDao candleManager;

    /**
     * Started in the constructor and stopped by close(); once it quits, messages posted to
     * actionHandler are no longer handled.
     */
    private HandlerThread actionThread;
    private Handler actionHandler;

    public CandleService(Service service)
    {
        super(service);
        serviceName = "CandleService";
        binder = new LocalBinder();
        Logger.log(TAG, "onCreate() executed");

        candleManager = new CandleDao(service);
        // The double cast only changes the static type, so devices is the same list object the DAO
        // returned, now typed as ArrayList<Object>.
        devices = (ArrayList<Object>)(ArrayList<?>) candleManager.getAll();

        // start() must come before getLooper(), which returns the looper only for a running
        // thread.
        actionThread = new HandlerThread("actionHandlerThread");
        actionThread.start();

        actionHandler = new Handler(actionThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // The cast runs before the switch, so obj must be a CandleDevice or null for every
                // what code; codes with no case, such as 4, are dropped after the cast.
                CandleDevice updatedDevice = (CandleDevice)msg.obj;

                // The codes match those posted by createListener: 1 state change, 2 settings
                // notification, 3 command ack, 5 device idle, 6 firmware version and 7 image type.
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
        Device localDevice = (Device)findDeviceByAddress(updatedDevice.getAddress().toString());
        // setAuthKey() runs only when model is 2, and the non-zero test adds nothing to that;
        // checkStatus() runs in every case.
        if (updatedDevice.model != 0 && updatedDevice.model == 2) {
            updatedDevice.setAuthKey();
        }
        updatedDevice.checkStatus();
    }

    private void processStateChange(CandleDevice updatedDevice)
    {
        Logger.log(TAG, "processStateChange");
        Device localDevice = (Device)findDeviceByAddress(updatedDevice.getAddress().toString());

        // A known address updates the stored Device's priority in place, using the callback
        // device's state as the value. An unknown address gets a new Device that is broadcast but
        // never added to the list, so it is gone after this call.
        if(localDevice != null)
        {
            localDevice.setPriority(updatedDevice.getState());
        }
        else{
            localDevice = new Device();
            localDevice.setPriority(updatedDevice.getState());
            localDevice.setCode(updatedDevice.getAddress().toString());
        }

        // Sent in both branches, so receivers see a state change even for an address that is not
        // stored.
        Intent intent = new Intent("com.bpoint.ACTION_CHANGE");
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", localDevice);
        intent.putExtras(bundle);
        service.sendBroadcast(intent);
    }

    /**
     * Does nothing for unknown addresses. The firmware version is kept in the title. Stored
     * channel values are pushed to the device for channels 0 to getMaxChannels()-1 before
     * checkStatus and markInitialized; with 3 channels, it copies 0, 1 and 2.
     */
    private void processFWVersion(CandleDevice updatedDevice)
    {
        Device localDevice = (Device)findDeviceByAddress(updatedDevice.getAddress().toString());
        if(localDevice != null)
        {
            Logger.log(TAG, "processFWVersion");
            localDevice.setTitle(updatedDevice.getFirmwareVersion());
            int maxCh = localDevice.getMaxChannels();
            // With 0 channels the loop is skipped, and checkStatus and markInitialized still run.
            for(int i=0;i<maxCh;i++){
                updatedDevice.setSchedule(i, localDevice.getChannel(i));
            }

            updatedDevice.checkStatus();
            updatedDevice.markInitialized();
        }
    }

    private void processNotification(CandleDevice updatedDevice)
    {
        Device localDevice = (Device)findDeviceByAddress(updatedDevice.getAddress().toString());
        // An unknown address is ignored, with no broadcast. For a known one, the stored Device
        // takes hue, saturation, brightness, power, on flag with RGB colour, control mode and
        // state from the callback device's model. getDeviceModel() and its settings and control
        // objects are read without null checks.
        if (localDevice != null)
        {
            Logger.log(TAG, "processNotification");

            Device deviceExt = updatedDevice.getDeviceModel();

            localDevice.setSettings(deviceExt.getSettings().hue, deviceExt.getSettings().saturation, deviceExt.getSettings().brightness);
            localDevice.setPowered(deviceExt.getPowered());
            localDevice.setControl(deviceExt.getControl().on, deviceExt.getControl().color.red, deviceExt.getControl().color.green, deviceExt.getControl().color.blue);
            localDevice.setControlMode(deviceExt.getControlMode());
            localDevice.setState(deviceExt.getState());

            // This uses the same action and extra key as processDeviceUpdate, so receivers read
            // the Device the same way. Here it is packed through a Bundle, and there it goes in
            // with putExtra.
            Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.bpoint.BPointUI.DEVICE_BASE", localDevice);
            intent.putExtras(bundle);
            service.sendBroadcast(intent);

        }
    }

    private void processPowerWrite(CandleDevice updatedDevice) {
        Device localDevice = (Device) findDeviceByAddress(updatedDevice.getAddress().toString());
    }

    /**
     * For known devices, the priority is updated in any case. The broadcast is sent only when
     * initialized is set.
     */
    private void processDeviceUpdate(CandleDevice updatedDevice) {
        Device localDevice = (Device) findDeviceByAddress(updatedDevice.getAddress().toString());

        if(localDevice != null)
        {
            localDevice.setPriority(updatedDevice.getState());

            if(updatedDevice.initialized == true) {
                Intent intent = new Intent("com.bpoint.ACTION_DEVICE_UPDATE");
                intent.putExtra("com.bpoint.BPointUI.DEVICE_BASE", localDevice);
                service.sendBroadcast(intent);
            }
        }
    }

    /**
     * Needs no stored device, because it broadcasts only the image type, so it also runs for
     * addresses that are not in the list. synchronized takes this CandleService's monitor.
     */
    private synchronized void processCurrentImage(CandleDevice updatedDevice)
    {
        Intent intent = new Intent("com.bpoint.ACTION_CURRENT_IMAGE");
        intent.putExtra("image_type", updatedDevice.getImageType());
        service.sendBroadcast(intent);
    }

    @Override
    protected void storeDevice(Object device)
    {
        Device candle = (Device)device;
        // A negative id means the device was never persisted, so it is inserted; any other id,
        // including 0, is updated. Example: id -1 leads to insert, and id 0 or 7 leads to update.
        if (candle.getId() < 0) {
            candleManager.insert(candle);
        } else {
            candleManager.update(candle);
        }
    }

    @Override
    protected void removeById(Object device)
    {
        Device candle = (Device)device;
        // Only positive ids reach delete; 0 and negative ids are ignored. The in-memory list is
        // untouched here, and removeDevice in the base class changes it separately.
        if (candle.getId() > 0)
            candleManager.delete(candle.getId());
    }

    @Override
    protected void close()
    {
        candleManager.close();
        // quitSafely lets messages that are already due on actionThread finish, then ends the
        // looper; later posts from listeners fail and are not handled.
        actionThread.quitSafely();
    }

    /**
     * Each override calls into EmptyListener first. Most then post a Message whose obj is the
     * callback's CandleDevice, so the processing runs on actionThread rather than on the caller's
     * thread.
     */
    private CandleDeviceListener createListener()
    {
        return new CandleDeviceListener.EmptyListener()
        {
            @Override
            public void onStateChanged(CandleDevice device)
            {
                super.onStateChanged(device);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(TAG, "Device: "+device.getAddress()+" uiDeviceStateChange: "+device.getState());
            }

            @Override
            public void onGattError(CandleDevice device)
            {
                super.onGattError(device);
                // Only logged: no message is posted, so a GATT error changes no stored Device.
                Logger.log(TAG, "uiWriteFail");
            }

            @Override
            public void onSettingsChanged(CandleDevice device)
            {
                super.onSettingsChanged(device);
                Message msg = new Message();
                msg.what = 2;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(TAG, "uiGotNotification");
            }

            @Override
            public void onFirmwareVersion(CandleDevice device)
            {
                super.onSettingsChanged(device);
                Message msg = new Message();
                msg.what = 6;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(TAG, "uiGotFWVersion");
            }

            @Override
            public void onCommandAck(CandleDevice device, char powerState)
            {
                // powerState is not put into the Message, so code 3 carries only the device.
                super.onCommandAck(device, powerState);
                Message msg = new Message();
                msg.what = 3;
                msg.obj = device;
                actionHandler.sendMessage(msg);
                Logger.log(TAG, "uiPowerWriteSuccess");
            }

            @Override
            public void onDataSent(CandleDevice device)
            {
                super.onDataSent(device);
            }

            @Override
            public void onDeviceIdle(CandleDevice device)
            {
                super.onDeviceIdle(device);
                Message msg = new Message();
                msg.what = 5;
                msg.obj = device;
                actionHandler.sendMessage(msg);
            }

            @Override
            public void onImageTypeReady(CandleDevice device)
            {
                super.onDeviceIdle(device);
                Message msg = new Message();
                msg.what = 7;
                msg.obj = device;
                Logger.log(TAG, "uiTargetImgInfo mActionHandler="+actionHandler);
                actionHandler.sendMessage(msg);
            }
        };
    }

    /**
     * Empty Binder returned by getBinder(); dispatchResult returns early for the candle serial, so
     * it never casts this binder.
     */
    public class LocalBinder extends Binder {

    }

}
