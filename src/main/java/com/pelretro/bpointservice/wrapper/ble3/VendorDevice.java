/*
 * Drives one GATT connection to another device model, using the same flow as the bedding client
 * but a different framing. After services are found it reads the firmware string if none is known,
 * then starts a session: it sends the clock, enables notifications on notifyCharacteristic and
 * tells the listener. Commands go to connectionListener as Runnables, and clock frames whose write
 * is refused are parked in pendingWrites for checkStatus to re-send. GATT callbacks run on a small
 * thread pool, and frames starting with 0x55 are dispatched by their third byte to a
 * BleServiceListener. A disconnect clears the per-connection state.
 */
package com.pelretro.bpointservice.wrapper.ble3;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;

import com.pelretro.bpointservice.model.Basic;
import com.pelretro.bpointservice.wrapper.GattClient;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.bpointservice.wrapper.MessageDispatcher;
import com.pelretro.log.Logger;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VendorDevice extends GattClient{
	final String tag = getClass().getSimpleName();
    /**
     * Set by markReady's task and cleared on disconnect.
     */
    public boolean done;
    public String imageType;
	/**
	 * Base wait after each read or write; startSession waits twice this, 500 ms, after enabling
	 * notifications.
	 */
	private int delayMs = 250;
	private BluetoothGattCharacteristic timeCharacteristic = null, notifyCharacteristic = null, fwVersionCharacteristic = null, commandCharacteristic = null, responseCharacteristic = null;
	/**
	 * stepFlags: bit 4 once notifications were accepted, bit 2 once a firmware read was started.
	 * Reset on every state change except connected and discovered.
	 */
	private int retryCount, stepFlags;
	private String fwVersion = "";
	private BleServiceListener listener = null;
	private VendorDevice self;
	private Basic helper;
	private boolean pendingFlag = false;
	/**
	 * Clock frames whose write was refused; checkStatus re-sends them and then empties the list.
	 */
	private ArrayList<byte[]> pendingWrites = new ArrayList<byte[]>();
    private ThreadPoolExecutor executor;
	private static final BleServiceListener emptyListener = new BleServiceListener.NoOpListener();

    public VendorDevice(Service servic, BleServiceWrapper peer){
		super();
        imageType = "";
        retryCount = 0;
        done = false;
        listener = null;
        Logger.log(tag, "BleServiceWrapper constructure");
        service = servic;
        gattListener = peer;
		self = this;
		autoConnect = false;
        helper = new Basic();
        // Two core threads, up to four, and a queue of three. Callbacks can therefore run in
        // parallel and out of order, and once four are running and three wait, DiscardOldestPolicy
        // drops the oldest waiting one without notice. onDataReceived is synchronized, so two
        // replies are never parsed at once.
        executor = new ThreadPoolExecutor(2, 4,
                3, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(3),
                new ThreadPoolExecutor.DiscardOldestPolicy() );
	}
	public String getImageType(){return imageType;}
	public String getFwVersion(){
		return fwVersion;
	}

	public Basic getHelper(){return helper;}

    @Override
    public boolean init(BluetoothAdapter adapter, String address, String name, MessageDispatcher listener){
        Logger.warn(tag, "BleServiceWrapper: intialize, " +  adapter);
        super.init(adapter, address, name, listener);
        return true;
    }

	/**
	 * A null listener becomes the shared no-op one. Set it before events arrive, because the
	 * handlers call listener without a check.
	 */
	@Override
    public void setListener(Object listener)
    {
        this.listener = (BleServiceListener)listener;

        if(this.listener==null){
        	this.listener = emptyListener;
        }
    }
	final int  stateConnecting = 0x01, stateDiscovering = 0x02;
	/**
	 * Frame layout: 0x55, then 7 as the count of bytes after index 1, then 'D' (0x44), then year
	 * minus 2000, month counted from 1, day, hour, minute, and second capped at 59. A refused
	 * write parks the frame in pendingWrites.
	 */
	public void setCurrentTime(){
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				if(connectState!=TYPE_SERVICE_DISCOVERED)  return;
				Logger.warn(tag, address + " => setCurrentTime");
				Time now = new Time();
				byte[] buffer = {0x55, 7 , 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
				now.setToNow();
				buffer[2] = (byte)0x44;
				buffer[3] = (byte)(now.year - 2000);
				buffer[4] = (byte)(now.month+1);
				buffer[5] = (byte)now.monthDay;
				buffer[6] = (byte)now.hour;
				buffer[7] = (byte)now.minute;
				buffer[8] = (byte)( now.second >= 60 ? 59:now.second);
				
				if(!writeCharacteristicValue(timeCharacteristic, buffer)) pendingWrites.add(buffer);
			}
		};
		
		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);		
	}

	private void sleep(long ms){
		try{Thread.sleep(ms);} catch(Exception e){}
	}
	
	/**
	 * Always writes timeCharacteristic; a refused write puts the frame back in pendingWrites for
	 * the next checkStatus pass.
	 */
	private void sendOrQueue(byte[]buffer ){
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				if(connectState!=TYPE_SERVICE_DISCOVERED)  return;
				if(!writeCharacteristicValue(timeCharacteristic, buffer)) pendingWrites.add(buffer);
			}
		};
		
		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);
	}
	
	/**
	 * Each pass tries notifications first, otherwise the firmware read, then re-sends parked
	 * frames; doing any of these posts another pass. A frame that keeps being refused therefore
	 * keeps the passes going for as long as the link stays discovered.
	 */
	public void checkStatus(){
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				if(connectState!=TYPE_SERVICE_DISCOVERED)  return;
				Logger.warn(tag, address + " => checkStatus = " + stepFlags);
				boolean retry = false;
				if((stepFlags & 4) ==0){
					retry = !setNotification(notifyCharacteristic, true);
					if(!retry) stepFlags |= 4;
				}else if((stepFlags & 2) ==0){
					Logger.warn(tag, address + " => read fw retry");
					retry = true;
					readFwVersion();
				}
				
				// Copied and then cleared, so a frame parked again by sendOrQueue waits for the
				// following pass.
				ArrayList<byte[]> pending = new ArrayList<byte[]>();
				pending.addAll(pendingWrites.subList(0, pendingWrites.size()));
				for(byte[] p : pending){
					Logger.warn(tag, address + " => need retry");
					retry = true;
					sendOrQueue(p);
				}
				pendingWrites.clear();
				pending.clear();
				
				if(retry) checkStatus();
			}
		};
		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);
	}
	/**
	 * Not guarded by connectState, so done is set and onReady fires even if the link dropped
	 * before the task ran.
	 */
	public void markReady(){
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				done = true;
				listener.onReady(self);
			}
		};
		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);
	}
	/**
	 * Bit 2 marks only that the read was started; the string itself is stored later by
	 * onDataReceived.
	 */
	public void readFwVersion(){
		Runnable task = new Runnable() {

            @Override
            public void run() {
                if(connectState!=TYPE_SERVICE_DISCOVERED)  return;
                Logger.warn(tag, address + " => getFwVer");
                if( readCharacteristicValue(fwVersionCharacteristic)) stepFlags |= 2;
            }
        };
        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = task;
        connectionListener.post(msg);
	}

    /**
     * Writes the five ASCII bytes "ATCCR" to timeCharacteristic; a refused write is not parked for
     * retry.
     */
    public void queryDevice(){
        Runnable task = new Runnable() {

            @Override
            public void run() {
                if(connectState!=TYPE_SERVICE_DISCOVERED)  return;
                Logger.warn(tag, address + " => queryDevice");
                writeCharacteristicValue(timeCharacteristic, new byte[] {'A','T','C','C','R'});
            }
        };
        Message msg = new Message();
        msg.what = sessionId;
        msg.obj = task;
        connectionListener.post(msg);
    }

	/**
	 * Returns false unless the link is discovered, gatt is set, the local enable succeeds, the
	 * 0x2902 descriptor exists and its write is accepted.
	 */
	public boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable){
		if(connectState==TYPE_SERVICE_DISCOVERED && gatt !=null){
			if(!gatt.setCharacteristicNotification(characteristic, enable)){
				Logger.error(tag, "setCharacteristicNotification failed");
				return false;
			}
				
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			
			if(descriptor==null) return false;
			if(enable){
				Logger.warn(tag, "enable notification");
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}else{
				Logger.warn(tag, "disable notification");
				descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}
			
			return gatt.writeDescriptor(descriptor);			
		}else return false;

	}

	/**
	 * Enables notifications on responseCharacteristic, waits 500 ms, then writes without response.
	 * State is checked before queuing and again when the task runs.
	 */
	@Override
	protected void writeData(final byte[] data) {
		if(connectState!=TYPE_SERVICE_DISCOVERED)  return;
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				if(connectState!=TYPE_SERVICE_DISCOVERED)  return;
				setImageNotify(true);
				try{Thread.sleep(500);} catch(Exception e){}
				responseCharacteristic.setValue(data);
	 			responseCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE );
	 			gatt.writeCharacteristic(responseCharacteristic);				
			}
		};
		
		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);
	}

	/**
	 * Same as writeData, but writes four zero bytes; the reply arrives as a responseCharacteristic
	 * notification and goes to onImageTypeRead.
	 */
	@Override
	protected void sendImageProbe() {
		if(connectState!=TYPE_SERVICE_DISCOVERED)  return;
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				if(connectState!=TYPE_SERVICE_DISCOVERED)  return;
				setImageNotify(true);
				try{Thread.sleep(500);} catch(Exception e){}
				byte[] buf = {0, 0, 0, 0};
				responseCharacteristic.setValue(buf);
	 			responseCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE );
	 			gatt.writeCharacteristic(responseCharacteristic);				
			}
		};
		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);		
	}

	/**
	 * Synchronous write to commandCharacteristic without response; its completion is reported
	 * through onWriteFinished.
	 */
	@Override
	protected boolean sendData(byte[] data) {
		if(connectState!=TYPE_SERVICE_DISCOVERED)  return false;
		commandCharacteristic.setValue(data);
		commandCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE );
		return gatt.writeCharacteristic(commandCharacteristic);				
	}

	@Override
	protected boolean setImageNotify(boolean enable) {
		if(connectState==TYPE_SERVICE_DISCOVERED && gatt !=null){
			if(!gatt.setCharacteristicNotification(responseCharacteristic, enable)){
				Logger.error(tag, "setCharacteristicNotification failed");
				return false;
			}
			
			BluetoothGattDescriptor descriptor = responseCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			
			if(descriptor==null) return false;
			if(enable){
				Logger.warn(tag, "enable notification");
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}else{
				Logger.warn(tag, "disable notification");
				descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}
			
			return gatt.writeDescriptor(descriptor);			
		}else return false;
	}
	/**
	 * responseCharacteristic and commandCharacteristic are the first and second characteristics of
	 * their service by position, so the service must list at least two. onStateChanged clears
	 * notifyCharacteristic whenever the link leaves the connected states, so it is looked up again
	 * after a reconnect.
	 */
	public void findCharacteristics()
	{
		if(gatt!=null){
			BluetoothGattService service2 = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));
			if(service2!=null){
				timeCharacteristic = service2.getCharacteristic(UUID.fromString("0000C169-0000-1000-8000-00805f9b34fb"));
				if(notifyCharacteristic==null) notifyCharacteristic = service2.getCharacteristic(UUID.fromString("0000C16C-0000-1000-8000-00805f9b34fb"));
			}

			service2 = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
			if(service2!=null){
				fwVersionCharacteristic = service2.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
			}
			
			service2 = gatt.getService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
			if(service2!=null){
				responseCharacteristic = service2.getCharacteristics().get(0);
				commandCharacteristic = service2.getCharacteristics().get(1);
			}
		}
		
		// When fwVersion is empty, the session starts only once the read result reaches
		// onDataReceived.
		if(fwVersion.equals(""))
			readFwVersion();
		else
			startSession();

	}
	/**
	 * Acts only while imageType is empty. It queues queryDevice, then decodes bytes 4 and 5: "AA"
	 * gives A and "BB" gives B. Any other pair leaves imageType empty, so a later notification is
	 * decoded again. The listener is told 2 s later on the main thread even when no type was
	 * found, and the value must hold at least six bytes.
	 */
	public void onImageTypeRead(BluetoothGattCharacteristic characteristic, int status)
    {
    	final byte[] retVal = characteristic.getValue();
    	if(imageType.equals("")){
    		queryDevice();
            	if(retVal[4]=='A' && retVal[5]=='A'){
        		imageType = "A";
	    	}else if(retVal[4]=='B' && retVal[5]=='B')
	    	{
	    		imageType = "B";
	    	}
		Logger.warn(tag, "image type=" + imageType);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				listener.onImageTypeKnown(self);
			}
		}, 2000);
    	}
    	
    }
		
    private void onWriteFinished(BluetoothGattCharacteristic characteristic, int status)
    {
        listener.onWriteComplete(self);
    }
    

    /**
     * Frames starting with 0x55 are told apart by byte 2: 'D' is the clock echo and is dropped; P,
     * L, T, B, Q and H are passed on as that letter; any other byte goes to onSkipped. Other
     * values matter only when they come from fwVersionCharacteristic, compared by reference: they
     * become fwVersion in the platform charset and the session starts. Values must hold at least
     * three bytes.
     */
    public synchronized void onDataReceived(BluetoothGattCharacteristic characteristic, int status)
    {
    	byte[] retVal = characteristic.getValue();
    	if(retVal==null) return;
        if(status==BluetoothGatt.GATT_SUCCESS){
			if(retVal[0]==0x55 && retVal[2]==0x44)	return; //setTime received
            if((retVal[0]==0x55 && (retVal[2]=='P')))
			{
				listener.onCommandReply(self, (char)retVal[2]);
			}else if(retVal[0]==0x55 && (retVal[2]=='L'))
			{
				listener.onCommandReply(self, (char)retVal[2]);
            }else if(retVal[0]==0x55 && (retVal[2]=='T'))
            {
                listener.onCommandReply(self, (char)retVal[2]);    
            }
            else if(retVal[0]==0x55 && (retVal[2]=='B'))
            {
                listener.onCommandReply(self, (char)retVal[2]);
            }
            else if(retVal[0]==0x55 && (retVal[2]=='Q'))
            {
                listener.onCommandReply(self, (char)retVal[2]);    
            }
			else if(retVal[0]==0x55 && (retVal[2]=='H'))
			{
				listener.onCommandReply(self, (char)retVal[2]);
			}			
			else if(retVal[0]==0x55)
			{
				byte kind = retVal[1];
				listener.onSkipped(self);
			}
			else if(characteristic == fwVersionCharacteristic)
			{
				fwVersion = new String(retVal);
				startSession();
			}
        	
        }else{
        	Logger.error(tag, "gatt fail");
        	listener.onGattError(self);
    	}
    	
    }
    
	/**
	 * Each branch clears its state before reporting onConnectionChanged. Disconnected clears done,
	 * fwVersion, stepFlags, pendingWrites and notifyCharacteristic; state 0 clears the same but
	 * keeps done; any other state apart from connected and discovered also keeps fwVersion.
	 */
	@Override
	protected void onStateChanged() {
		executor.execute(new Runnable() {

            @Override
            public void run() {
                if (connectState == TYPE_SERVICE_DISCOVERED) {
                    listener.onConnectionChanged(self);
                } else if (connectState == TYPE_CONNECTED) {
                    listener.onConnectionChanged(self);
                } else if (connectState == TYPE_DISCONNECTED) {
                    done = false;
                    fwVersion = "";
                    stepFlags = 0;
                    pendingWrites.clear();
                    notifyCharacteristic = null;
                    listener.onConnectionChanged(self);
                } else if (connectState == 0) {
                    notifyCharacteristic = null;
                    fwVersion = "";
                    stepFlags = 0;
                    pendingWrites.clear();
                    listener.onConnectionChanged(self);
                } else {
                    notifyCharacteristic = null;
                    stepFlags = 0;
                    pendingWrites.clear();
                    listener.onConnectionChanged(self);
                }
            }
        });
	}

	@Override
	protected void onServicesReady(){
		// Runs on the thread that delivered the event, not on the executor.
		findCharacteristics();
	}

	@Override
	protected void onCharacteristicRead2(final BluetoothGattCharacteristic characteristic, final int status) {
        executor.execute(new Runnable(){

            @Override
            public void run() {
                onDataReceived(characteristic, status);
            }
        });
	}

	@Override
	protected void onCharacteristicChanged2( final BluetoothGattCharacteristic characteristic) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Matched by reference against the objects stored by findCharacteristics;
                // notifications from any other characteristic are dropped.
                if (responseCharacteristic != null && responseCharacteristic == characteristic) {
                    onImageTypeRead(characteristic, BluetoothGatt.GATT_SUCCESS);
                }else if (notifyCharacteristic != null && notifyCharacteristic == characteristic) {
                    onDataReceived(characteristic, BluetoothGatt.GATT_SUCCESS);
				}
            }
        });
	}
	@Override
	protected void onCharacteristicWrite2( final BluetoothGattCharacteristic characteristic, final int status) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // Completed commandCharacteristic writes become onWriteComplete. All others, clock
                // frames included, go through onDataReceived with the written value, where a 'D'
                // frame is dropped.
                if (commandCharacteristic != null && commandCharacteristic == characteristic) {
                    onWriteFinished(characteristic, status);
                }else{
                    onDataReceived(characteristic, status);
				}
            }
        });
	}

    @Override
    protected void onFinish(){
        // After shutdown, DiscardOldestPolicy silently discards new tasks, so later GATT callbacks
        // are lost.
        executor.shutdown();
    }
    /**
     * The clock frame is posted first and the notification task second; onSessionStart is called
     * at once, before either of them has run.
     */
    private void startSession(){
		setCurrentTime();
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				Logger.log(tag, "setCharacteristicNotification state = " + connectState);
				Logger.log(tag, "setCharacteristicNotification N = " + notifyCharacteristic);
				if(connectState!=TYPE_SERVICE_DISCOVERED || notifyCharacteristic==null)  return;
				Logger.log(tag, "setCharacteristicNotification = " + address);
				boolean retVal = setNotification(notifyCharacteristic, true);
				sleep(2*delayMs );
				if(retVal) stepFlags |= 4;
			}
		};
		
		Message msg = new Message();
		msg.what = sessionId;
		msg.obj = task;
		connectionListener.post(msg);
		listener.onSessionStart(self);			    	
    }	
	
	
	/**
	 * An exception from the stack is logged and treated as a refusal. The wait of
	 * delayMs*(retryCount+1) is 250 ms, because retryCount stays 0 in this class.
	 */
	private boolean writeCharacteristicValue(BluetoothGattCharacteristic chara, byte[] data)
    {
        if(connectState!=TYPE_SERVICE_DISCOVERED || gatt==null || chara==null) return false;

        chara.setValue(data);
        boolean retVal = false;
        try{
        retVal =gatt.writeCharacteristic(chara);
        }catch(Exception e)
        {
        	Logger.log(tag, (CharSequence) "something wrong");
        }
        Logger.log(tag, (CharSequence) ("write res = " + retVal));
        sleep(delayMs*(retryCount + 1));
        return retVal;
    }
	
    /**
     * Returns whether the read was started; the value arrives later through onCharacteristicRead2.
     * Waits 250 ms, as writes do.
     */
    private boolean readCharacteristicValue(BluetoothGattCharacteristic chara)
    {
    	boolean retVal = false;
    	if(connectState!=TYPE_SERVICE_DISCOVERED||chara==null || gatt==null)
			return retVal;
		
        chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE );
        retVal = gatt.readCharacteristic(chara);
        Logger.log(tag, (CharSequence) ("read res = " + retVal));
        sleep(delayMs*(retryCount + 1));
        return retVal;    	
    }
	
}
