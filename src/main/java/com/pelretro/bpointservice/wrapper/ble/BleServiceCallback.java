/*
 * Declares the callbacks BeddingDevice raises and an adapter whose seven methods all do nothing,
 * so a listener can extend the adapter and override only the events it handles.
 */
package com.pelretro.bpointservice.wrapper.ble;

/**
 * Events raised by BeddingDevice. Each passes the wrapper itself, so a listener can query its
 * state such as getFirmwareVersion or getImageType.
 */
public interface BleServiceCallback {
    /**
     * No state value comes with any event, so a listener reads what it needs from source when the
     * call arrives.
     */
    void onConnectionState(BeddingDevice source);
    void onUnknownCommand(BeddingDevice source);
    void onCommandAck(BeddingDevice source);
    void onGattFail(BeddingDevice source);
    void onAtrReceived(BeddingDevice source);
    void onVersionReceived(BeddingDevice source);
    void onImageTypeReceived(BeddingDevice source);

    /**
     * The class is concrete with empty bodies, so an instance can also serve as a listener that
     * ignores every event.
     */
    class CallbackAdapter implements BleServiceCallback {
        @Override
        public void onConnectionState(BeddingDevice source) {
        }

        @Override
        public void onUnknownCommand(BeddingDevice source) {

        }

        @Override
        public void onCommandAck(BeddingDevice source) {

        }

        @Override
        public void onGattFail(BeddingDevice source) {

        }

        @Override
        public void onAtrReceived(BeddingDevice source) {

        }

        @Override
        public void onVersionReceived(BeddingDevice source) {

        }

        @Override
        public void onImageTypeReceived(BeddingDevice source) {

        }
    }
}
