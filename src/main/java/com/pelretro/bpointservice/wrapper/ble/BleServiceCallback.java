package com.pelretro.bpointservice.wrapper.ble;

/**
 * Events raised by BleServiceWrapper. Each passes the wrapper itself, so a listener can query its
 * state such as getFirmwareVersion or getManagerObject.
 */
public interface BleServiceCallback {
    void onConnectionState(BleServiceWrapper source);
    void onUnknownCommand(BleServiceWrapper source);
    void onCommandAck(BleServiceWrapper source);
    void onGattFail(BleServiceWrapper source);
    void onAtrReceived(BleServiceWrapper source);
    void onVersionReceived(BleServiceWrapper source);
    void onImageTypeReceived(BleServiceWrapper source);

    /**
     * No-op implementation. The wrapper uses it when given a null callback, so a subclass
     * overrides only the events it needs.
     */
    class CallbackAdapter implements BleServiceCallback {
        @Override
        public void onConnectionState(BleServiceWrapper source) {
        }

        @Override
        public void onUnknownCommand(BleServiceWrapper source) {

        }

        @Override
        public void onCommandAck(BleServiceWrapper source) {

        }

        @Override
        public void onGattFail(BleServiceWrapper source) {

        }

        @Override
        public void onAtrReceived(BleServiceWrapper source) {

        }

        @Override
        public void onVersionReceived(BleServiceWrapper source) {

        }

        @Override
        public void onImageTypeReceived(BleServiceWrapper source) {

        }
    }
}
