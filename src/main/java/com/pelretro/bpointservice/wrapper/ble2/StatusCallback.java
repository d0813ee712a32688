package com.pelretro.bpointservice.wrapper.ble2;

public interface StatusCallback {

	public void onStart(BleSensorWrapper service);

	public void onCharInput(BleSensorWrapper service, char c);

	public void onSegment(BleSensorWrapper service, int rows, int cols,
			long lasting, int type);

	public void onFrame(BleSensorWrapper service, long timestamp, int temp0,
			int bpm, int prr, int spo2, int spo20, int spo21);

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

		public void onSegment(BleSensorWrapper service, int rows, int cols,
				long lasting, int type) {
		}

		public void onFrame(BleSensorWrapper service, long timestamp,
				int temp0, int j1939, int prr, int spo2, int spo20, int spo21) {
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
