/*
 * Declares the events a BleSensorWrapper reports to a client: state changes, single-character
 * notifications, history paging and readings, an end signal, and replies for firmware, device
 * update, image, buzzer and query requests. Each method takes the wrapper as its first argument,
 * so one callback can tell several wrappers apart.
 */
package com.pelretro.bpointservice.wrapper.ble2;

public interface StatusCallback {

	public void onStateChange(BleSensorWrapper service);

	public void onNotification(BleSensorWrapper service, char c);

	/**
	 * Announces a block of history by its segment, page, timestamp and item count, ahead of the
	 * matching onHistoryData readings.
	 */
	public void onHistoryInfo(BleSensorWrapper service, int segmentId, int pageId,
			long utc, int itemCount);

	public void onHistoryData(BleSensorWrapper service, long utc, int temperature,
			int humidity, int co2, int voc, int dataPage, int totalDataNumber);

	public void onEnd(BleSensorWrapper service);

	public void onFwVersion(BleSensorWrapper service);

	public void onDeviceUpdate(BleSensorWrapper service);

	public void onImageInfo(BleSensorWrapper service);

	public void onBuzzerWritten(BleSensorWrapper service);

	public void onQueryReply(BleSensorWrapper service);

	/**
	 * Gives every interface method an empty body, so a subclass overrides only the events it
	 * handles. Because Adapter is concrete, a method added to the interface must also get an empty
	 * body here, or Adapter stops compiling.
	 */
	public static class Adapter implements StatusCallback {

		public void onStateChange(BleSensorWrapper service) {
		}

		public void onNotification(BleSensorWrapper service, char c) {
		}

		public void onHistoryInfo(BleSensorWrapper service, int segmentId, int pageId,
				long utc, int itemCount) {
		}

		public void onHistoryData(BleSensorWrapper service, long utc,
				int temperature, int humidity, int co2, int voc, int dataPage, int totalDataNumber) {
		}

		public void onEnd(BleSensorWrapper service) {
		}

		public void onFwVersion(BleSensorWrapper service) {
		}

		public void onBuzzerWritten(BleSensorWrapper service) {
		}

		public void onDeviceUpdate(BleSensorWrapper service) {
		}

		public void onQueryReply(BleSensorWrapper service) {
		}

		public void onImageInfo(BleSensorWrapper service) {
		}
	}
}
