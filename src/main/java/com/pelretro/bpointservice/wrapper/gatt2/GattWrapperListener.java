package com.pelretro.bpointservice.wrapper.gatt2;

/**
 * BleServiceWrapper calls these from the tasks on its single-thread executor, so they arrive one
 * at a time and off the GATT callback thread.
 */
public interface GattWrapperListener {

	void onStateChanged(BleServiceWrapper client);

	void onImageTypeReady(BleServiceWrapper client);

	void onResponseError(BleServiceWrapper client);

	void onInfoReceived(BleServiceWrapper client);

	void onAtrFirst(BleServiceWrapper client);

	void onResultReceived(BleServiceWrapper client);

	void onAtcaReceived(BleServiceWrapper client);

	void onImageTypeChanged(BleServiceWrapper client);

	public class GattWrapperListenerAdapter implements GattWrapperListener {
		
		@Override
		public void onStateChanged(BleServiceWrapper client) {
		}
		
		@Override
		public void onImageTypeReady(BleServiceWrapper client) {
		}
		
		@Override
		public void onResponseError(BleServiceWrapper client) {
		}
		
		@Override
		public void onInfoReceived(BleServiceWrapper client) {
		}
		
		/**
		 * Not part of GattWrapperListener. BleServiceWrapper calls only the interface methods, so
		 * this never fires from there.
		 */
		public void onAtcpReceived(BleServiceWrapper client) {
		}
		
		@Override
		public void onAtrFirst(BleServiceWrapper client) {
		}
		
		@Override
		public void onResultReceived(BleServiceWrapper client) {
		}
		
		@Override
		public void onAtcaReceived(BleServiceWrapper client) {
		}
		
		public void onAtcqReceived(BleServiceWrapper client) {
		}
		
		@Override
		public void onImageTypeChanged(BleServiceWrapper client) {
		}
	}
}
