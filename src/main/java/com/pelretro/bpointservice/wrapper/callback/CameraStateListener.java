package com.pelretro.bpointservice.wrapper.callback;

/**
 * Events raised by PlugDevice. Each passes the device itself, so a listener can query its state.
 */
public interface CameraStateListener {
    void onStateChange(PlugDevice device);
    void onDataWritten(PlugDevice device);
    void onWriteFailed(PlugDevice device);
    void onNotification(PlugDevice device);
    void onFwVersion(PlugDevice device);
    void onPowerWritten(PlugDevice device);
    void onProximityWritten(PlugDevice device);
    void onAlarmWritten(PlugDevice device);
    void onDeviceRefresh(PlugDevice device);
    void onImageInfo(PlugDevice device);

    /**
     * No-op implementation. The device uses it when given a null listener, so a subclass
     * overrides only the events it needs.
     */
    class NoOpCameraStateListener implements CameraStateListener {
        @Override
        public void onStateChange(PlugDevice device) {
        }

        @Override
        public void onDataWritten(PlugDevice device) {
        }

        @Override
        public void onWriteFailed(PlugDevice device) {
        }

        @Override
        public void onNotification(PlugDevice device) {
        }

        @Override
        public void onFwVersion(PlugDevice device) {
        }

        @Override
        public void onPowerWritten(PlugDevice device) {
        }

        @Override
        public void onProximityWritten(PlugDevice device) {
        }

        @Override
        public void onAlarmWritten(PlugDevice device) {
        }

        @Override
        public void onDeviceRefresh(PlugDevice device) {
        }

        @Override
        public void onImageInfo(PlugDevice device) {
        }
    }
}
