/*
 * Derives a per-install code from the device's schema UUID and checks it against a comma-separated
 * list.
 */
package com.teltetix.ezcastrx.helper;

import android.content.Context;

import com.teltetix.utils.DeviceInfoUtils;

import java.util.zip.CRC32;

public class ActivationUtils {
	/** Eight upper-case hex digits: the CRC32 of the device's schema UUID. */
	public static String getActivationCode(Context context) {
		CRC32 crc = new CRC32();
		// The UUID text is ASCII, so the platform charset of getBytes does not change the result;
		// DeviceInfoUtils keeps the UUID, so the code stays fixed per install.
		crc.update(DeviceInfoUtils.getString(context, "com.teltetix.iezvu.schema.schema_uuid").getBytes());
		// %08X left-pads with zeros, e.g. a CRC of 0x1A2B gives 00001A2B.
		return String.format("%08X", crc.getValue());
	}

	/** True when code is one of the comma-separated target codes. */
	public static boolean containsCode(String targetCodes, String code) {
		// Each entry is trimmed, so " A , B " matches code B; a null targetCodes throws
		// NullPointerException.
		for (String targetCode : targetCodes.split(",")) {
			if (targetCode.trim().equals(code)) {
				return true;
			}
		}
		return false;
	}
}
