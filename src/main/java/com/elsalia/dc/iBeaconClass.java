package com.elsalia.dc;

import android.bluetooth.BluetoothDevice;

/**
 * Reads iBeacon advertisements; the TPMS sensors send their readings in major and minor.
 */
public class iBeaconClass {

	public static class iBeacon {
		/** Lower case, dashed 8-4-4-4-12. */
		public String proximityUuid;
		/** Unsigned 16-bit. */
		public int major;
		public int minor;
	}

	/**
	 * Finds the iBeacon prefix 0x02 0x15 after the company id of a manufacturer-data field that
	 * starts at byte 2 to 5. The company id is not checked: the sensors are not Apple's. Returns
	 * null when the record holds no whole beacon.
	 */
	public static iBeacon fromScanData(BluetoothDevice device, int rssi, byte[] scanData) {
		for (int i = 2; i <= 5 && i + 24 <= scanData.length; i++) {
			if (scanData[i + 2] != 0x02 || scanData[i + 3] != 0x15) {
				continue;
			}
			iBeacon beacon = new iBeacon();
			StringBuilder uuid = new StringBuilder();
			for (int k = 0; k < 16; k++) {
				if (k == 4 || k == 6 || k == 8 || k == 10) {
					uuid.append('-');
				}
				uuid.append(String.format("%02x", scanData[i + 4 + k]));
			}
			beacon.proximityUuid = uuid.toString();
			beacon.major = ((scanData[i + 20] & 0xff) << 8) | (scanData[i + 21] & 0xff);
			beacon.minor = ((scanData[i + 22] & 0xff) << 8) | (scanData[i + 23] & 0xff);
			return beacon;
		}
		return null;
	}
}
