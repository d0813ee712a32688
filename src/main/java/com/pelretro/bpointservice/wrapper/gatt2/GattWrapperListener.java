/*
 * Declares the ten callbacks an RlbleDevice uses to report connection state, image type, response
 * errors and received replies. Each passes only the device, with no payload, so a listener reads
 * any result from that argument.
 */
package com.pelretro.bpointservice.wrapper.gatt2;

/**
 * RlbleDevice calls these from the tasks on its single-thread executor, so they arrive one
 * at a time and off the GATT callback thread.
 */
public interface GattWrapperListener {

	void onStateChanged(RlbleDevice client);

	void onImageTypeReady(RlbleDevice client);

	void onResponseError(RlbleDevice client);

	void onInfoReceived(RlbleDevice client);

	void onAtrFirst(RlbleDevice client);

	void onResultReceived(RlbleDevice client);

	void onAtcaReceived(RlbleDevice client);

	void onAtcpReceived(RlbleDevice client);

	void onAtcqReceived(RlbleDevice client);

	void onImageTypeChanged(RlbleDevice client);

	/**
	 * Nested in an interface, this class is implicitly public and static. Extend it to handle
	 * selected events only. Every interface method needs a matching empty override here, or the
	 * class will not compile.
	 */
	public class GattWrapperListenerAdapter implements GattWrapperListener {
		
		@Override
		public void onStateChanged(RlbleDevice client) {
		}
		
		@Override
		public void onImageTypeReady(RlbleDevice client) {
		}
		
		@Override
		public void onResponseError(RlbleDevice client) {
		}
		
		@Override
		public void onInfoReceived(RlbleDevice client) {
		}
		
		@Override
		public void onAtcpReceived(RlbleDevice client) {
		}
		
		@Override
		public void onAtrFirst(RlbleDevice client) {
		}
		
		@Override
		public void onResultReceived(RlbleDevice client) {
		}
		
		@Override
		public void onAtcaReceived(RlbleDevice client) {
		}
		
		@Override
		public void onAtcqReceived(RlbleDevice client) {
		}
		
		@Override
		public void onImageTypeChanged(RlbleDevice client) {
		}
	}
}
