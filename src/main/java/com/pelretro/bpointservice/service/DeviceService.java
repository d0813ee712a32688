/*
 * Keeps one device type's devices as Entity objects in a list typed as Object, so methods cast
 * each item to Entity before reading its code. Adding and removing change only that list; an entry
 * reaches the subclass's storage when refreshDevice, refreshAll or addOrUpdate with update set
 * passes it to storeDevice. updateFirmware drives a FilePacketSender over a GattClient and relays
 * its progress, finish and failure as broadcasts from the owning Service. Of the methods that read
 * devices, only disconnectAll accepts a null list.
 */
package com.pelretro.bpointservice.service;

import android.app.Service;
import android.content.Intent;

import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.wrapper.FilePacketSender;
import com.pelretro.bpointservice.wrapper.GattClient;
import com.pelretro.bpointservice.wrapper.TransferListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Base class for one device type. It holds the in-memory device list, which subclasses persist
 * through storeDevice, removeById and close. Devices are matched by code.
 */
public abstract class DeviceService {
    /**
     * Set by the subclass constructor; every item must be an Entity, since each lookup casts to
     * it.
     */
    protected ArrayList<Object> devices;

    protected Service service;
    protected Object binder;
    public String serviceName;

    /**
     * Remembers the most recently started transfer, so a later call with stop set can stop it;
     * each new start overwrites it.
     */
    private FilePacketSender firmwareUpdater = null;


    public DeviceService(Service service){
        this.service = service;
    }

    protected void fillMissingDates(){
        for (Entity device : (ArrayList<Entity>)(ArrayList<?>)devices) {
            // Only entries with an empty description get one: the current time plus id seconds, so
            // id 5 gives a time 5 seconds from now. getDescription() must not return null, since
            // equals is called on it.
            if (device.getDescription().equals("")){
                SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long createdLong = device.getId() * 1000L;
                String dateString = formater.format(new Date(System.currentTimeMillis() + createdLong));
                device.setDescription(dateString);
            }
        }
    }

    /**
     * Sets priority 4 on every device, then calls close. Does nothing when the list was
     * never set.
     */
    protected void disconnectAll(){
        if (devices == null) return;
        for (Entity device : (ArrayList<Entity>)(ArrayList<?>)devices)
        {
            device.setPriority(4);
        }

        close();
    }

    public Object getBinder(){
        return binder;
    }

    /**
     * A device with an unknown code gets the current time as its description and is appended to
     * the in-memory list only. A known code goes to storeDevice only when update is true, and the
     * list keeps the earlier instance.
     */
    public void addOrUpdate(Object deviceObj, boolean update){
        Entity device = (Entity)deviceObj;
        Object foundDevice = findDevice(device);

        if (update){
            if (foundDevice == null) {
                SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateString = formater.format(new Date(System.currentTimeMillis()));
                device.setDescription(dateString);

                devices.add(deviceObj);
            }
            else{
                storeDevice(deviceObj);
            }
        }
        else{
            if (foundDevice == null) {
                SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateString = formater.format(new Date(System.currentTimeMillis()));
                device.setDescription(dateString);

                devices.add(deviceObj);
            }
        }
    }

    protected abstract void storeDevice(Object device);

    /**
     * Linear scan that returns the first entry whose code equals the argument's code, or null.
     * Every list entry needs a non-null code, while a null code in the argument just finds
     * nothing.
     */
    public Object findDevice(Entity device){
        for (Object dItem : devices) {
            Entity foundDevice = (Entity)dItem;

            if (foundDevice.getCode().equals(device.getCode())) {
                return dItem;
            }
        }
        return null;
    }

    protected abstract void close();

    public void refreshDevice(Entity dev){
        // Stores the list's own instance for that code, not dev, so fields changed only on dev are
        // not saved; an unknown code stores nothing.
        Object foundDevice = findDeviceByAddress(dev.getCode());
        if (foundDevice != null){
            storeDevice(foundDevice);
        }
    }

    public void refreshAll(){
        // Passes every entry to storeDevice in list order, and the subclass chooses insert or
        // update for each one.
        for (Object dItem : devices) {
            storeDevice(dItem);
        }
    }

    public void removeDevice(Object device){
        Entity deviceFound = (Entity)device;

        Object rem = null;
        // Removes only the first entry with a matching code, and only from memory; removeById is
        // not called here.
        for (Object dItem : devices) {
            Entity foundDevice = (Entity)dItem;

            if (foundDevice.getCode().equals(deviceFound.getCode())) {
                rem = dItem;
                break;
            }
        }
        if (rem != null) {
            devices.remove(rem);
        }
    }

    /**
     * Returns the list itself, so a caller that changes it changes this service's devices.
     */
    public ArrayList<Object> getDevices(){
        return devices;
    }

    protected abstract void removeById(Object device);

    /**
     * The same scan as findDevice, but it takes the code string directly; CandleService passes
     * device addresses here and sets code from the address for new Devices.
     */
    protected Object findDeviceByAddress(String adress){
        for (Object dItem : devices) {
            Entity foundDevice = (Entity)dItem;

            if (foundDevice.getCode().equals(adress)) {
                return dItem;
            }
        }
        return null;
    }

    protected abstract Object getListener();


    protected Boolean updateFirmware(GattClient client, byte[] data, boolean stop)
    {
        // Returns false only for a null client. Otherwise it returns true, whether a transfer was
        // started, stopped or there was nothing to stop.
        if (client == null) return false;

        if (stop == false) {
            // Progress goes out as a float extra on each callback; finish and error are sent as
            // bare actions.
            TransferListener listener = new TransferListener()
            {
                @Override
                public void onProgress(float progress)
                {
                    Intent progressIntent = new Intent("com.bpoint.ACTION_FW_UPDATE_PROGRESS");
                    progressIntent.putExtra("com.bpoint.BPointUI.FW_PROGRESS", progress);
                    service.sendBroadcast(progressIntent);
                }

                @Override
                public void onFinished()
                {
                    Intent progressIntent =  new Intent("com.bpoint.ACTION_FW_UPDATE_FINISH");
                    service.sendBroadcast(progressIntent);
                }

                @Override
                public void onFailed()
                {
                    Intent progressIntent = new Intent("com.bpoint.ACTION_FW_UPDATE_ERROR");
                    service.sendBroadcast(progressIntent);
                }
            };

            firmwareUpdater = new FilePacketSender(client, listener);
            firmwareUpdater.startTransfer(data);
        }
        else {
            // With stop set, only the most recent sender is stopped, and nothing happens if none
            // was ever started.
            if (firmwareUpdater != null) {
                firmwareUpdater.stopTransfer();
            }
        }

        return true;
    }

    public int getDeviceCount(){
        return devices.size();
    }

}
