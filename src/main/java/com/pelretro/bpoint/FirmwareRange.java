package com.pelretro.bpoint;

/**
 * Firmware titles (GATT 0x2A26 strings) for which an update is offered; compared as strings.
 */
public class FirmwareRange {
	public static class FirmwareBounds {
		// The bounds follow the title shapes that
		// BPointDeviceEdit cuts: a nine-character prefix + version + ")" for the plug, whose
		// firmware string holds "bPointFW" (PlugDevice), and "...V<version>)" for the comfort.
		public static final String PLUG_LOWER = "bPointFW(1.0.0)";
		public static final String PLUG_UPPER = "bPointFW(1.0.5)";
		public static final String COMFORT_UPPER = "bPointCOMFORT V1.0)";
	}
}
