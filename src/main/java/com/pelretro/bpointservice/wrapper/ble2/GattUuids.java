/*
 * Holds fixed GATT characteristic UUIDs as shared constants, each a 16-bit value placed in the
 * Bluetooth base UUID form; they are parsed once, when the nested class is first initialized.
 */
package com.pelretro.bpointservice.wrapper.ble2;

import java.util.UUID;

public class GattUuids {

	public static class Characteristics {

		public static final UUID commandUuid = 
				UUID.fromString("0000f191-0000-1000-8000-00805f9b34fb");

		public static final UUID dataUuid = 
				UUID.fromString("0000f195-0000-1000-8000-00805f9b34fb");
		
		public static final UUID notifyUuid = 
				UUID.fromString("0000f194-0000-1000-8000-00805f9b34fb");

		/**
		 * 0x2A26 is the standard Firmware Revision String characteristic.
		 */
		public static final UUID firmwareRevisionUuid = 
				UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	}
}
