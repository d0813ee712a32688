/*
 * Declares the six events ArkyBleWrapper reports to its listener, each passing the wrapper itself
 * so the receiver can read state such as battery, sensors or image type. The wrapper calls them
 * from its executor, its connection queue or the calling thread, depending on the event.
 */
package com.pelretro.bpointservice.wrapper.arkyDevice;

public interface BleCallback {
	void onStateChanged(ArkyBleWrapper bleUpdaterWrapper);
	void onCommandWritten(ArkyBleWrapper bleUpdaterWrapper);
    void onGattError(ArkyBleWrapper bleUpdaterWrapper);
    /**
     * Raised by parsed status frames and by notifyReady.
     */
    void onDataReceived(ArkyBleWrapper bleUpdaterWrapper);
    void onNotificationsEnabled(ArkyBleWrapper bleUpdaterWrapper);
    void onImageTypeChanged(ArkyBleWrapper bleUpdaterWrapper);

    /**
     * Fallback installed when setListener gets null, so the wrapper can call the callback
     * without null checks.
     */
    public static class NoOpCallback implements BleCallback {
    	@Override
    	public void onStateChanged(ArkyBleWrapper bleUpdaterWrapper) {}
    	@Override
    	public void onCommandWritten(ArkyBleWrapper bleUpdaterWrapper) {}
    	@Override
    	public void onGattError(ArkyBleWrapper bleUpdaterWrapper) {}
        @Override
        public void onDataReceived(ArkyBleWrapper bleUpdaterWrapper) {}
        @Override
        public void onNotificationsEnabled(ArkyBleWrapper bleUpdaterWrapper) {}
        @Override
        public void onImageTypeChanged(ArkyBleWrapper bleUpdaterWrapper) {}

    }
}
