package com.pelretro.bpointservice.wrapper.ble3;

/**
 * listener interface used in BleServiceWrapper.
 */
public interface BleServiceListener { 


	/**
	 * called when connection event changed.
	 *
	 * @param wrapper wrapper
	 */
	public void onConnectionChanged(BleServiceWrapper wrapper);
	
	/**
	 * called when command reply from device acked.
	 *
	 * @param wrapper wrapper
	 * @param type command type
	 */
	public void onCommandReply(BleServiceWrapper wrapper, char type);
	
	/**
	 * called when gatt error occured.
	 *
	 * @param wrapper wrapper
	 */
	public void onGattError(BleServiceWrapper wrapper);
	
	/**
	 * called when gatt is ready.
	 *
	 * @param wrapper wrapper
	 */
	public void onReady(BleServiceWrapper wrapper);
	
	/**
	 * called when session started.
	 *
	 * @param wrapper wrapper
	 */
	public void onSessionStart(BleServiceWrapper wrapper);
	
	/**
	 * called when write action done.
	 *
	 * @param wrapper wrapper
	 */	
	public void onWriteComplete(BleServiceWrapper wrapper);

	/**
	 * called when image type is ready
	 *
	 * @param wrapper wrapper
	 */
	public void onImageTypeKnown(BleServiceWrapper wrapper);

	/**
	 * listener that ignores all events.
	 */
	static class NoOpListener implements BleServiceListener {

		/**
		 * BleServiceWrapper.setListener installs this listener in place of null, so every callback
		 * there can be invoked without a null check.
		 */
		@Override
		public void onConnectionChanged(BleServiceWrapper wrapper) {

		}

		@Override
		public void onCommandReply(BleServiceWrapper wrapper, char type) {

		}

		@Override
		public void onGattError(BleServiceWrapper wrapper) {

		}

		@Override
		public void onReady(BleServiceWrapper wrapper) {

		}

		@Override
		public void onSessionStart(BleServiceWrapper wrapper) {

		}

		@Override
		public void onWriteComplete(BleServiceWrapper wrapper) {

		}

		public void onSkipped(BleServiceWrapper wrapper){

		}

		/**
		 * The wrapper calls this on the main looper 2000 ms after the first image-type reply,
		 * whether or not a type was recognised.
		 */
		@Override
		public void onImageTypeKnown(BleServiceWrapper wrapper) {

		}
	}
}
