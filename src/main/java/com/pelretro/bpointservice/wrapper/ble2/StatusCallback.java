package com.pelretro.bpointservice.wrapper.ble2;

public interface StatusCallback {

	public void onStart(BleSensorWrapper service);

	public void onCharInput(BleSensorWrapper service, char c);

	public void onSegment(BleSensorWrapper service, int segmentId, int pageId,
			long utc, int itemCount);

	public void onFrame(BleSensorWrapper service, long utc, int temperature,
			int humidity, int co2, int voc, int dataPage, int totalDataNumber);

	public void onEnd(BleSensorWrapper service);

	public void onCancel(BleSensorWrapper service);

	public void onError(BleSensorWrapper service);

	public void onResult(BleSensorWrapper service);

	public void onDone(BleSensorWrapper service);

	public void onAbort(BleSensorWrapper service);

	/**
	 * No-op implementation, so a subclass overrides only the callbacks it needs.
	 */
	public static class Adapter implements StatusCallback {

		public void onStart(BleSensorWrapper service) {
		}

		public void onCharInput(BleSensorWrapper service, char c) {
		}

		public void onSegment(BleSensorWrapper service, int segmentId, int pageId,
				long utc, int itemCount) {
		}

		public void onFrame(BleSensorWrapper service, long utc,
				int temperature, int humidity, int co2, int voc, int dataPage, int totalDataNumber) {
		}

		public void onEnd(BleSensorWrapper service) {
		}

		public void onCancel(BleSensorWrapper service) {
		}

		public void onDone(BleSensorWrapper service) {
		}

		public void onError(BleSensorWrapper service) {
		}

		public void onAbort(BleSensorWrapper service) {
		}

		public void onResult(BleSensorWrapper service) {
		}
	}
}
