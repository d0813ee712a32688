/*
 * Manages one Bluetooth LE GATT link to a single device address; subclasses supply the data hooks
 * such as sendData, writeData and the characteristic handlers. init must come first so that
 * connect has an adapter and an address, and the service field must be set before connect, because
 * each GattCallback builds its handler from the service's main looper and connectDirect uses the
 * service as its Context. connect opens a new BluetoothGatt or reuses the held one, either through
 * connectGatt or through reflection. GattCallback receives stack callbacks, updates connectState
 * there, and reposts the rest as messages to a main-looper handler that runs discovery and the
 * abstract hooks. Disconnects cancel the dispatcher's messages for sessionId, and failed ones are
 * reported to the service's controller.
 */
package com.pelretro.bpointservice.wrapper;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.log.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

public abstract class GattClient {
    /**
     * Tags logs with the superclass of the runtime class, as "class " plus its name; for a direct
     * subclass this is GattClient.
     */
    final String logTag = getClass().getSuperclass().toString();
    protected BluetoothAdapter bluetoothAdapter = null;
    protected BluetoothDevice device = null;
    protected BluetoothGatt gatt = null;
    protected boolean autoConnect;
    /**
     * Replaced only by the first successful init; later inits keep the first address.
     */
    protected StringBuffer address = new StringBuffer("");
    /**
     * Holds one of the TYPE_ values below, or 0 before the first connect; it is written both from
     * stack callbacks and on the main thread.
     */
    protected int connectState = 0;
    protected Service service = null;
    protected BleServiceWrapper gattListener = null;
    protected MessageDispatcher connectionListener;
    /**
     * Posts the delayed status check; it is replaced on each busy call and cleared on the non-busy
     * call.
     */
    private Handler timeoutHandler = null;
    final public static int TYPE_CONNECTING = 1;
    final public static int TYPE_CONNECTED = 2;
    final public static int TYPE_SERVICE_DISCOVERED = 3;
    final public static int TYPE_DISCONNECTED = 4;
    /**
     * Wall-clock milliseconds of the last connect call on the paths that set it; reset to 0 when
     * the link reports disconnected.
     */
    public long connectStartTime = 0;
    protected int sessionId;


    public GattClient() {

    }

    /**
     * Adapter and address are taken only while no adapter is held, so a second call just swaps the
     * dispatcher and the sessionId. Returns false only if the adapter is still null.
     */
    public boolean init(BluetoothAdapter bluetoothAdapter, String address, String name,
                        MessageDispatcher connectionListener) {
        this.connectionListener = connectionListener;
        if (this.bluetoothAdapter == null) {
            this.bluetoothAdapter = bluetoothAdapter;
            this.address = new StringBuffer(address);
        }

        if (this.bluetoothAdapter == null) {
            return false;
        }
        // Key used by connectionListener.cancelMessage to drop this client's queued messages on
        // disconnect.
        sessionId = hashCode();
        return true;
    }

    protected abstract void onCharacteristicChanged2(BluetoothGattCharacteristic characteristic);

    protected abstract void onCharacteristicRead2(BluetoothGattCharacteristic characteristic, int status);

    public abstract void setListener(Object data);

    protected abstract boolean sendData(byte[] data);

    protected abstract void onCharacteristicWrite2(BluetoothGattCharacteristic characteristic,
                                                   int status);

    protected abstract void writeData(byte[] data);

    protected abstract boolean setImageNotify(boolean enable);

    protected abstract void onStateChanged();

    protected abstract void onServicesReady();

    protected abstract void onFinish();

    protected abstract void sendImageProbe();

    /**
     * With buzy true, posts a check on the main looper that, after the timeout, logs if the state
     * still equals checkStatus and a gatt exists; it does nothing more. With buzy false, drops the
     * pending checks of the current handler only, so checks posted through an earlier, replaced
     * handler still run.
     */
    private void scheduleStatusCheck(int timeout, final int checkStatus, boolean buzy) {
        if (buzy) {
            timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (connectState == checkStatus) {
                        if (gatt != null) {
                            Logger.log(logTag, "close connection checkStatus = " + connectState);
                        }
                    }
                }
            }, timeout);
        } else if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    /**
     * getDeclaredMethod looks only at the given class and not its superclasses, and matches a
     * method with no parameters; if none exists it throws NoSuchMethodException, which connect
     * catches.
     */
    private Method findMethod(Class<?> iclass, String name) throws NoSuchMethodException {
        Method m = iclass.getDeclaredMethod(name);
        m.setAccessible(true);
        return m;
    }

    /**
     * Writes the private mAutoConnect field directly; throws NoSuchFieldException if the platform
     * class has no field of that name.
     */
    private void setAutoConnect(BluetoothGatt bGatt, boolean autoConnect)
            throws IllegalAccessException, NoSuchFieldException {
        Field f = bGatt.getClass().getDeclaredField("mAutoConnect");
        f.setAccessible(true);
        f.setBoolean(bGatt, autoConnect);
    }

    /**
     * Returns null for a null manager, so connect can fall back to connectDirect.
     */
    private Object getIBluetoothGatt(Object bluetoothManager) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        if (bluetoothManager == null) {
            return null;
        }
        Method m = findMethod(bluetoothManager.getClass(), "getBluetoothGatt");
        return m.invoke(bluetoothManager);
    }

    /**
     * Uses the system default adapter, not the adapter passed to init; returns null when the
     * device has no Bluetooth.
     */
    private Object getManagerObject() throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            return null;
        }
        Method m = findMethod(adapter.getClass(), "getBluetoothManager");
        return m.invoke(adapter);
    }

    /**
     * Sets the autoConnect field first, then calls the hidden connect(Boolean,
     * BluetoothGattCallback). The parameter types must match exactly, and the Boolean argument is
     * always true. Returns the boxed result of that call.
     */
    private boolean connectReflectively(BluetoothGatt bGatt, BluetoothGattCallback callback,
                                        boolean autoConnect)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException,
            InvocationTargetException {
        Logger.log(logTag, (CharSequence) (address + "==>Connecting using reflection"));
        setAutoConnect(bGatt, autoConnect);
        Method connectMethod = bGatt.getClass().getDeclaredMethod("connect", Boolean.class,
                BluetoothGattCallback.class);
        connectMethod.setAccessible(true);
        return (Boolean) connectMethod.invoke(bGatt, true, callback);
    }

    /**
     * API 23 and above pin the link to the LE transport; older versions use the three-argument
     * form. Either way the service must be set.
     */
    private BluetoothGatt connectDirect(BluetoothGattCallback callback, BluetoothDevice bDevice,
                                        boolean autoConnect) {
        Logger.log(logTag, (CharSequence) (address + "==>Connecting without reflection"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return bDevice.connectGatt(service, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            return bDevice.connectGatt(service, autoConnect, callback);
        }
    }

    /**
     * Java reflection returns constructors in no particular order, and this uses the first one. A
     * four-parameter constructor also gets TRANSPORT_LE; any other is given three arguments. A
     * mismatch throws IllegalArgumentException, which connect catches.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private BluetoothGatt createGattReflectively(Object iGatt, BluetoothDevice bDevice)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        Constructor[] cnst = BluetoothGatt.class.getDeclaredConstructors();
        Constructor co = cnst[0];
        co.setAccessible(true);
        Logger.log(logTag,
                (CharSequence) ("Found constructor with args count = " + co.getParameterTypes().length));

        BluetoothGatt gatt;
        if (co.getParameterTypes().length == 4) {
            gatt = (BluetoothGatt) co.newInstance(service, iGatt, bDevice,
                    BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = (BluetoothGatt) co.newInstance(service, iGatt, bDevice);
        }

        return gatt;
    }

    /**
     * Reuses an existing gatt if one is held. Otherwise it connects directly when autoConnect is
     * false, or else tries reflection with fallbacks. Always returns true. The fallback paths that
     * return early set neither connectState nor connectStartTime.
     */
    public boolean connect(boolean autoConnect) {
        // Reconnects the held gatt, for example after disconnect(), instead of building a new one.
        if (gatt != null) {
            this.autoConnect = autoConnect;
            setConnectState(TYPE_CONNECTING);
            gatt.connect();
            connectStartTime = Calendar.getInstance().getTimeInMillis();
            return true;
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address; this call is
        // outside the try below.
        device = bluetoothAdapter.getRemoteDevice(address.toString());

        // Without autoConnect the plain connectGatt path is used and reflection is skipped.
        if (!autoConnect) {
            gatt = connectDirect(new GattCallback(), device, autoConnect);
            this.autoConnect = autoConnect;
            setConnectState(TYPE_CONNECTING);
            connectStartTime = Calendar.getInstance().getTimeInMillis();
            return true;
        }

        try {
            Logger.log(logTag, (CharSequence) "Trying to connectGatt using reflection.");
            Object iBluetoothManager = getManagerObject();
            Object iGatt = getIBluetoothGatt(iBluetoothManager);
            if (iGatt == null) {
                Logger.log(logTag, (CharSequence) "Couldn't get iBluetoothGatt object");
                gatt = connectDirect(new GattCallback(), device, true);
                return true;
            }
            if (gatt == null) {
                gatt = createGattReflectively(iGatt, device);
            }
            if (gatt == null) {
                Logger.log(logTag, (CharSequence) "Couldn't create BluetoothGatt object");
                gatt = connectDirect(new GattCallback(), device, true);
                return true;

            }
            // A new GattCallback is built per attempt, each with its own handler; this one is
            // registered on the reflectively created gatt.
            boolean isConnected = connectReflectively(gatt, new GattCallback(), true);
            if (!isConnected) {
                Logger.log(logTag, (CharSequence) "Connection using reflection failed, closing gatt");
                // Closes the half-built gatt before falling back, so the failed object is dropped.
                gatt.close();
                gatt = connectDirect(new GattCallback(), device, true);
            }
            // Reached on both the reflective success and the close-and-fallback path, so both
            // record CONNECTING and the start time.
            this.autoConnect = autoConnect;
            setConnectState(TYPE_CONNECTING);
            connectStartTime = Calendar.getInstance().getTimeInMillis();
            return true;

        } catch (NoSuchMethodException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException | InstantiationException
                | NoSuchFieldException ex) {
            // Any reflection failure falls back to a direct auto-connect; gatt is simply
            // overwritten by the new object.
            gatt = connectDirect(new GattCallback(), device, true);
            return true;
        }
    }

    /**
     * Needs a non-null gatt. With no cached services, the result comes later through
     * onServicesDiscovered; with cached services, ready and changed are reported at once on the
     * caller's thread.
     */
    public void discoverServices() {
        if (gatt.getServices().size() == 0) {
            gatt.discoverServices();
        } else {
            setConnectState(TYPE_SERVICE_DISCOVERED);
            onServicesReady();
            onStateChanged();
        }
    }

    /**
     * Sets DISCONNECTED and calls onStateChanged only when a gatt was held; with none it only
     * logs.
     */
    public void closeGatt() {
        if (gatt != null) {
            Logger.log(logTag, address + " ==> close()");
            gatt.close();
            gatt = null;
            setConnectState(TYPE_DISCONNECTED);
            onStateChanged();

        } else {
            Logger.log(logTag, (CharSequence) "GATT == null");
        }
    }

    /**
     * Order matters: the gatt is closed and the state reported before the subclass's onFinish
     * runs.
     */
    public void finish(boolean untilConnected) {
        Logger.log(logTag, "finish() = " + address);
        closeGatt();
        onFinish();
    }

    /**
     * Keeps the gatt object, so a later connect takes the reuse path. The state is set at once
     * rather than waiting for the disconnect callback.
     */
    public void disconnect() {
        Logger.log(logTag, "disconnect() start");
        if (gatt != null) {
            Logger.log(logTag, "disconnect()");
            gatt.disconnect();
            setConnectState(GattClient.TYPE_DISCONNECTED);
            onStateChanged();
        }
    }

    //returns the device address
    public StringBuffer getAddress() {
        return address;
    }

    //access BLE connection state
    public int getState() {
        return connectState;
    }

    /**
     * Synchronized for writers only; other code reads connectState, and one branch writes it
     * directly, without this lock.
     */
    public synchronized void setConnectState(int state) {
        connectState = state;
        Logger.log(logTag, "mConnectState = " + connectState);
    }

    public void startFwUpdate() {
        sendImageProbe();
    }

    /**
     * Receives stack callbacks off the main thread and forwards most of them as messages; each
     * what code below selects a branch in handleMessage.
     */
    private class GattCallback extends BluetoothGattCallback {
        final int MSG_CONNECTION = 0;
        final int MSG_SERVICES = 1;
        final int MSG_WRITE = 2;
        final int MSG_DESCRIPTOR = 3;
        final int MSG_READ = 4;
        final int MSG_CHANGED = 5;
        final int MSG_RSSI = 6;
        final int MSG_DISCONNECT = 7;
        Handler handler;

        public GattCallback() {
            // service must be set before any GattCallback is built, or getMainLooper throws
            // NullPointerException. Messages are handled on the main looper, not on this thread,
            // so the thread is ended at once.
            HandlerThread handlerThread = new HandlerThread("BLE-Worker");
            handlerThread.start();
            handlerThread.quit();
            handler = new Handler(service.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Acts on connectState rather than on the message arguments, so discovery
                        // starts only while the state is CONNECTED; a 15 s check then logs if the
                        // state has not moved on.
                        case MSG_CONNECTION:
                            Logger.log(logTag, address + "=" + connectState);
                            if (connectState == TYPE_CONNECTED) {
                                if (gatt.getServices().size() == 0) {
                                    gatt.discoverServices();
                                } else {
                                    gatt.discoverServices();
                                }
                                scheduleStatusCheck(15000, connectState, true);
                            }
                            Logger.log(logTag, address + " connected");
                            break;

                        // One service or none counts as a failure: the state is set to
                        // DISCONNECTED directly, without logging, yet the subclass still gets
                        // onServicesReady and onStateChanged.
                        case MSG_SERVICES:
                            BluetoothGatt gattTemp = (BluetoothGatt) msg.obj;
                            List<BluetoothGattService> list = gattTemp.getServices();
                            if (list.size() <= 1) {
                                connectState = GattClient.TYPE_DISCONNECTED;
                            } else {
                                setConnectState(GattClient.TYPE_SERVICE_DISCOVERED);
                            }
                            onServicesReady();
                            onStateChanged();
                            Logger.log(logTag, address + " services size = " + list.size());
                            break;
                        // arg1 carries the status; the callback already drops non-success writes
                        // before posting.
                        case MSG_WRITE:
                            BluetoothGattCharacteristic characteristicTemp = (BluetoothGattCharacteristic) msg.obj;
                            if (msg.arg1 == BluetoothGatt.GATT_SUCCESS) {
                                onCharacteristicWrite2(characteristicTemp, msg.arg1);
                            } else {
                                Logger.log(logTag, address + " write fail = " + msg.arg1);
                            }
                            break;
                        case MSG_READ:
                            BluetoothGattCharacteristic notifyCharacteristic;
                            notifyCharacteristic = (BluetoothGattCharacteristic) msg.obj;
                            if (msg.arg1 == BluetoothGatt.GATT_SUCCESS)
                                onCharacteristicRead2(notifyCharacteristic, msg.arg1);
                            break;
                        // Descriptor results are only logged; no hook is called.
                        case MSG_DESCRIPTOR:
                            if (msg.arg1 == BluetoothGatt.GATT_SUCCESS) {
                                Logger.log(logTag, address + " descriptor = " + msg.arg1);
                            } else {
                                Logger.log(logTag, address + " disconnect = " + msg.arg1);
                                Logger.log(logTag, address + " descriptor fail = " + msg.arg1);
                            }
                            break;
                        // Cancels pending status checks; arg1 is -1 after a clean disconnect and
                        // the stack status otherwise.
                        case MSG_DISCONNECT:
                            scheduleStatusCheck(15000, connectState, false);
                            Logger.log(logTag, address + " disconnected ==> status = " + msg.arg1 + ";" + msg.arg2);
                            onStateChanged();
                            break;
                        case MSG_CHANGED:
                            characteristicTemp = (BluetoothGattCharacteristic) msg.obj;
                            onCharacteristicChanged2(characteristicTemp);
                            Logger.log(logTag, address + " chanage");
                            break;
                        // arg2 carries the RSSI. A value above -90 dBm, such as -75, posts a
                        // connection message; -95 schedules another read in 5 s through a
                        // main-looper Handler, because this code runs on the main thread.
                        case MSG_RSSI:
                            int rssi = msg.arg2;
                            final BluetoothGatt obj = (BluetoothGatt) msg.obj;
                            if (rssi > -90) {
                                handler.obtainMessage(MSG_CONNECTION, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED, obj).sendToTarget();
                            } else {
                                // signal too weak, read the RSSI again later
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        obj.readRemoteRssi();
                                    }
                                }, 5000);

                            }
                            Logger.log(logTag, address + " RSSI read");
                            break;
                    }
                }
            };
        }

        /**
         * CONNECTED posts a connection message only on the first transition, so repeated callbacks
         * do not start discovery twice. The state is updated here, off the main thread, before any
         * message is handled.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (gatt != GattClient.this.gatt) {
                    Logger.log(logTag, "connect state ==> GATT is different the present");
                }
                if (getState() != TYPE_CONNECTED) {
                    setConnectState(TYPE_CONNECTED);
                    handler.obtainMessage(MSG_CONNECTION, status, newState, gatt).sendToTarget();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectStartTime = 0;
                if (gatt != GattClient.this.gatt) {
                    Logger.log(logTag, "connect state ==> GATT is different the present");
                }
                // Drops this callback's queued messages and the dispatcher's messages for this
                // session before reporting the disconnect.
                handler.removeCallbacksAndMessages(null);
                connectionListener.cancelMessage(sessionId);
                Logger.log(logTag, "gatt disconnect");
                // A clean status only marks DISCONNECTED and keeps the gatt; any error status
                // closes it first and then reports to the controller.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    setConnectState(TYPE_DISCONNECTED);
                    handler.obtainMessage(MSG_DISCONNECT, -1, newState, gatt).sendToTarget();
                } else if (status == 133) {
                    closeGatt();
                    setConnectState(TYPE_DISCONNECTED);
                    ((BPointService) service).getController().sendConnectMessage(gatt.getDevice().getAddress(), true);
                    handler.obtainMessage(MSG_DISCONNECT, status, newState, gatt).sendToTarget();
                } else {
                    closeGatt();
                    setConnectState(TYPE_DISCONNECTED);
                    ((BPointService) service).getController().sendConnectMessage(gatt.getDevice().getAddress(), false);
                    handler.obtainMessage(MSG_DISCONNECT, status, newState, gatt).sendToTarget();
                }
            } else {
                // Any other state, such as connecting or disconnecting, counts as a disconnect but
                // keeps the gatt open.
                handler.removeCallbacksAndMessages(null);
                connectionListener.cancelMessage(sessionId);
                setConnectState(TYPE_DISCONNECTED);
                handler.obtainMessage(MSG_DISCONNECT, status, newState, gatt).sendToTarget();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Logger.log(logTag, address + " onServicesDiscovered status = " + status);
            // Dropped unless the state is still CONNECTED, so a discovery finishing after a
            // disconnect or a prior SERVICE_DISCOVERED posts nothing.
            if (status == BluetoothGatt.GATT_SUCCESS && connectState == TYPE_CONNECTED) {
                handler.obtainMessage(MSG_SERVICES, status, -1, gatt).sendToTarget();
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Logger.log(logTag, address + " onCharacteristicRead status = " + status);
            // Failed reads are only logged and never reach onCharacteristicRead2.
            if (status == BluetoothGatt.GATT_SUCCESS)
                handler.obtainMessage(MSG_READ, status, -1, characteristic).sendToTarget();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS)
                handler.obtainMessage(MSG_WRITE, status, -1, characteristic).sendToTarget();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Posts the characteristic object itself; onCharacteristicChanged2 reads it later on
            // the main thread.
            handler.obtainMessage(MSG_CHANGED, characteristic).sendToTarget();
        }


        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Logger.log(logTag, address + " onDescriptorRead status = " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Logger.log(logTag, address + " onDescriptorWrite status = " + status);
            // Posted for every status; the handler only logs the result.
            handler.obtainMessage(MSG_DESCRIPTOR, status, -1, gatt).sendToTarget();

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            // Failed RSSI reads are dropped, so the weak-signal retry loop ends on a read error.
            if (status == BluetoothGatt.GATT_SUCCESS)
                handler.obtainMessage(MSG_RSSI, status, rssi, gatt).sendToTarget();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

    }
}
