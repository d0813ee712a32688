/*
 * Holds the static choices that tie advertised BLE devices to device services: which DeviceService
 * objects to create, which scan filters to register, which advertised name belongs to which
 * service, and how a result is passed to a service's binder. createServices and addScanFilters
 * pick a set by comparing string literals and return after the first set that matches.
 * dispatchResult depends on each service's binder being the type that the device's serial implies.
 */
package com.pelretro.bpointservice.service;

import android.app.Service;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import com.pelretro.bpointservice.model.Entity;
import com.pelretro.bpointservice.model.Preferences;
import com.pelretro.bpointservice.model.Room;
import com.pelretro.bpointservice.model.Schedule;

import java.util.ArrayList;
import java.util.List;

public class ServiceHelper {
    /**
     * The first test compares two equal literals, so it is true: the method adds
     * PlugServiceController and ComfortService, fills their missing dates, and returns. Each
     * branch reads services back by fixed index with get(0), get(1) and so on, which names the
     * services just added only if the list was empty on entry; with one service already present,
     * get(0) would fill that one again instead.
     */
    public static void createServices(Service service, ArrayList<DeviceService> mDeviceServices)
    {
		
        if("bpoint".equals(("bpoint")))
        {
            mDeviceServices.add(new PlugServiceController(service));
            mDeviceServices.get(0).fillMissingDates();

            mDeviceServices.add(new ComfortService(service));
            mDeviceServices.get(1).fillMissingDates();
            
            return;
        }
        // This and the later branches compare "bpoint" with other literals. Each adds its services
        // in the order shown and returns, except the last one, which adds five and then reaches
        // the end of the method.
        if(("bpoint".equals(("apexcare"))) || ("bpoint".equals(("ormatek"))))
        {
            mDeviceServices.add(new PlugServiceController(service));
            mDeviceServices.get(0).fillMissingDates();

            mDeviceServices.add(new ComfortService(service));
            mDeviceServices.get(1).fillMissingDates();

            mDeviceServices.add(new ApexService(service));
            mDeviceServices.get(2).fillMissingDates();
            return;
        }
        if(("bpoint".equals(("mptool"))))
        {
            mDeviceServices.add(new PlugServiceController(service));
            mDeviceServices.get(0).fillMissingDates();

            mDeviceServices.add(new ComfortService(service));
            mDeviceServices.get(1).fillMissingDates();

            mDeviceServices.add(new ApexService(service));
            mDeviceServices.get(2).fillMissingDates();

            return;
        }
        if(("bpoint".equals(("kingtronic"))))
        {
            mDeviceServices.add(new KingtronicService(service));
            mDeviceServices.get(0).fillMissingDates();
            return;
        }
        if(("bpoint".equals(("arky"))))
        {
            mDeviceServices.add(new ArkyService(service));
            mDeviceServices.get(0).fillMissingDates();
            return;
        }
        if(("bpoint".equals(("candle"))))
        {
            // Building a CandleService opens its DAO and starts its handler thread at once.
            mDeviceServices.add(new CandleService(service));
            mDeviceServices.get(0).fillMissingDates();
            return;
        }
        if(("bpoint".equals(("homecaring"))))
        {
            mDeviceServices.add(new PlugServiceController(service));
            mDeviceServices.get(0).fillMissingDates();

            mDeviceServices.add(new ComfortService(service));
            mDeviceServices.get(1).fillMissingDates();

            mDeviceServices.add(new ApexService(service));
            mDeviceServices.get(2).fillMissingDates();

            mDeviceServices.add(new CandleService(service));
            mDeviceServices.get(3).fillMissingDates();

            mDeviceServices.add(new PinService(service));
            mDeviceServices.get(4).fillMissingDates();
        }

    }
    
    /**
     * True only for the pairs below of advertised name and serviceName. Every test is exact except
     * the Kingtronic one, which accepts any name containing "RLBLE:", such as "RLBLE:12". Example:
     * ("candle01", "CandleService") gives true and ("candle01", "PinService") gives false. A null
     * advName throws, since equals and contains are called on it.
     */
    public static boolean matchesServiceName(String advName, String currentService)
    {
    	if ((advName.equals("bPoint_Plug") && currentService.equals("PlugService"))){
    		return true;
    	}
    	
    	if ((advName.equals("bPointCOMFORT") && currentService.equals("ComfortService"))){
    		return true;
    	}
    	
    	if ((advName.equals("APEX BLE Bedding") && currentService.equals("ApexService"))){
    		return true;
    	}
    	
    	if ((advName.contains("RLBLE:") && currentService.equals("KingtronicService"))){
    		return true;
    	}

    	// Three advertised names, "01", "02" and "03", all map to ArkyService; dispatchResult
    	// checks the same three serials.
    	if (((advName.equals("01")) || (advName.equals("02")) ||
                (advName.equals("03"))) && (currentService.equals("ArkyService"))) {
    		return true;
    	}

        if (((advName.equals("candle01")) && (currentService.equals("CandleService")))){
            return true;
        }

        if (((advName.equals("pelreTro")) && (currentService.equals("PinService")))){
            return true;
        }

    	return false;
    }
    
    public static void addScanFilters(List<ScanFilter> scanFilters)
    {
        // Below API 21, where ScanFilter does not exist, the list is left unchanged. Each filter
        // matches one advertised service UUID, and the scanner reports a device that matches any
        // filter in the list.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Always true, as in createServices: adds plugFilter and comfortFilter, then returns.
            if("bpoint".equals(("bpoint")))
            {
                ScanFilter plugFilter = new ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString("0000f118-0000-1000-8000-00805f9b34fb")).build();
                scanFilters.add(plugFilter);

                ScanFilter comfortFilter = new ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString("0000f198-0000-1000-8000-00805f9b34fb")).build();
                scanFilters.add(comfortFilter);
                return;
            }
            if(("bpoint".equals(("apexcare"))) || ("bpoint".equals(("ormatek"))))
            {
                ScanFilter plugFilter = new ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString("0000f118-0000-1000-8000-00805f9b34fb")).build();
                scanFilters.add(plugFilter);

                ScanFilter comfortFilter = new ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString("0000f198-0000-1000-8000-00805f9b34fb")).build();
                scanFilters.add(comfortFilter);

                // UUID parsing ignores the case of hex digits, so the uppercase A here gives the
                // same UUID as a lowercase one.
                ScanFilter beddingFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(
                        "0000f1A0-0000-1000-8000-00805f9b34fb")).build();
                scanFilters.add(beddingFilter);
                return;
            }
            if(("bpoint".equals(("kingtronic"))))
            {
                ScanFilter kingtronicFilter = new ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).build();
                scanFilters.add(kingtronicFilter);
                return;
            }

            if(("bpoint".equals(("arky"))))
            {
                ScanFilter arkyFilter = new ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString("0000f680-0000-1000-8000-00805f9b34fb")).build();
                scanFilters.add(arkyFilter);
                return;
            }

            if(("bpoint".equals(("candle"))))
            {
                ScanFilter candleFilter = new ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString("0000C168-0000-1000-8000-00805f9b34fb")).build();
                scanFilters.add(candleFilter);
                return;
            }

            if(("bpoint".equals(("homecaring"))))
            {
                ScanFilter pinFilter = new ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")).build();
                scanFilters.add(pinFilter);

                ScanFilter plugFilter = new ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString("0000f118-0000-1000-8000-00805f9b34fb")).build();
                scanFilters.add(plugFilter);

                ScanFilter comfortFilter = new ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString("0000f198-0000-1000-8000-00805f9b34fb")).build();
                scanFilters.add(comfortFilter);

                ScanFilter beddingFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(
                        "0000f1A0-0000-1000-8000-00805f9b34fb")).build();
                scanFilters.add(beddingFilter);

                ScanFilter candleFilter = new ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString("0000C168-0000-1000-8000-00805f9b34fb")).build();
                scanFilters.add(candleFilter);
                return;
            }

        }
        
       
    }

    /**
     * A null service is ignored, but device must be non-null, since getSerial() is called on it.
     * The serial decides which binder type getBinder() must return, and a mismatch throws
     * ClassCastException. Plug, candle and unrecognised serials do nothing.
     */
    public static void dispatchResult(DeviceService deviceService, Entity device, int result){
        if (deviceService == null) return;

        String serial = device.getSerial();

        if (serial.equals("bPointCOMFORT")){
            ComfortService.DeviceBinder binder = (ComfortService.DeviceBinder)deviceService.getBinder();
            // findDevice matches by code and returns null when the device is not in the service's
            // list; that null is passed to the binder as it is. A found entry that is not a Room
            // throws on the cast.
            Room room = (Room)deviceService.findDevice(device);
            binder.processScheduleAlarm(room, result);
            return;
        }
        if (serial.equals("bPoint_Plug")){
            return;
        }
        if (serial.equals("01") || serial.equals("02") || serial.equals("03")){
            ArkyService.ScheduleBinder binder = (ArkyService.ScheduleBinder)deviceService.getBinder();
            Schedule schedule = (Schedule)deviceService.findDevice(device);
            binder.scheduleAlarm(schedule, result);
            return;
        }
        // The result goes to the Apex binder with the stored Preferences for this code, following
        // the same lookup and cast rules as the comfort branch.
        if (serial.equals("APEX BLE Bedding")){
            ApexService.AlarmBinder binder = (ApexService.AlarmBinder)deviceService.getBinder();
            Preferences pref = (Preferences)deviceService.findDevice(device);
            binder.scheduleAlarm(pref, result);
            return;
        }

        if (serial.equals("candle01")){
            return;
        }

    }
    
}
