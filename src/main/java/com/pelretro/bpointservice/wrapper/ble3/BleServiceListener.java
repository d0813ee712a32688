package com.pelretro.bpointservice.wrapper.ble3;

/**
 * listener interface used in VendorDevice.
 */
public interface BleServiceListener { 


	/**
	 * called when connection event changed.
	 *
	 * @param wrapper wrapper
	 */
	public void onConnectionChanged(VendorDevice wrapper);
	
	/**
	 * called when command reply from device acked.
	 *
	 * @param wrapper wrapper
	 * @param type command type
	 */
	public void onCommandReply(VendorDevice wrapper, char type);
	
	/**
	 * called when gatt error occured.
	 *
	 * @param wrapper wrapper
	 */
	public void onGattError(VendorDevice wrapper);
	
	/**
	 * called when gatt is ready.
	 *
	 * @param wrapper wrapper
	 */
	public void onReady(VendorDevice wrapper);
	
	/**
	 * called when session started.
	 *
	 * @param wrapper wrapper
	 */
	public void onSessionStart(VendorDevice wrapper);
	
	/**
	 * called when write action done.
	 *
	 * @param wrapper wrapper
	 */	
	public void onWriteComplete(VendorDevice wrapper);

	/**
	 * called when image type is ready
	 *
	 * @param wrapper wrapper
	 */
	public void onImageTypeKnown(VendorDevice wrapper);

	/**
	 * called when a frame of another kind was skipped.
	 *
	 * @param wrapper wrapper
	 */
	public void onSkipped(VendorDevice wrapper);

	/**
	 * listener that ignores all events.
	 */
	static class NoOpListener implements BleServiceListener {

		/**
		 * VendorDevice.setListener installs this listener in place of null, so every callback
		 * there can be invoked without a null check.
		 */
		@Override
		public void onConnectionChanged(VendorDevice wrapper) {

		}

		@Override
		public void onCommandReply(VendorDevice wrapper, char type) {

		}

		@Override
		public void onGattError(VendorDevice wrapper) {

		}

		@Override
		public void onReady(VendorDevice wrapper) {

		}

		@Override
		public void onSessionStart(VendorDevice wrapper) {

		}

		@Override
		public void onWriteComplete(VendorDevice wrapper) {

		}

		@Override
		public void onSkipped(VendorDevice wrapper){

		}

		/**
		 * The wrapper calls this on the main looper 2000 ms after the first image-type reply,
		 * whether or not a type was recognised.
		 */
		@Override
		public void onImageTypeKnown(VendorDevice wrapper) {

		}
	}
}
