package com.pelretro.bpointservice.wrapper.callback;

/**
 * Events raised by PlugDevice. Each passes the device itself, so a listener can query its state.
 */
public interface CameraStateListener {
    void onOpen(PlugDevice device);
    void onClose(PlugDevice device);
    void onStart(PlugDevice device);
    void onStop(PlugDevice device);
    void onPause(PlugDevice device);
    void onResume(PlugDevice device);
    void onError(PlugDevice device);
    void onFinish(PlugDevice device);
    void onRelease(PlugDevice device);
    void onRelease2(PlugDevice device);

    /**
     * No-op implementation. The device uses it when given a null listener, so a subclass
     * overrides only the events it needs.
     */
    class NoOpCameraStateListener implements CameraStateListener {
        @Override
        public void onOpen(PlugDevice device) {
        }

        @Override
        public void onClose(PlugDevice device) {
        }

        @Override
        public void onStart(PlugDevice device) {
        }

        @Override
        public void onStop(PlugDevice device) {
        }

        @Override
        public void onPause(PlugDevice device) {
        }

        @Override
        public void onResume(PlugDevice device) {
        }

        @Override
        public void onError(PlugDevice device) {
        }

        @Override
        public void onFinish(PlugDevice device) {
        }

        @Override
        public void onRelease(PlugDevice device) {
        }

        @Override
        public void onRelease2(PlugDevice device) {
        }
    }
}
