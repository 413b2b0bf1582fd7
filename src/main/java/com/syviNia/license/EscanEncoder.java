package com.syviNia.license;

import android.util.Base64;

import com.syviNia.common.commonGlobalVariables;

/**
 * Reversible encoding of the values the application stores and sends: "~" followed by the Base64
 * form of the UTF-8 text. A value that is not in this encoding is decoded as itself, and no value
 * at all decodes to UNKNOWN.
 */
public class EscanEncoder {
	private static final String MARKER = "~";

	public static String androidEncode(String value) {
		if (value == null)
			return null;
		return MARKER + Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
	}

	public static String androidDecode(String value) {
		if (value == null)
			return commonGlobalVariables.UNKNOWN;
		if (!value.startsWith(MARKER))
			return value;
		try {
			return new String(Base64.decode(value.substring(MARKER.length()), Base64.NO_WRAP));
		} catch (IllegalArgumentException e) {
			return value;
		}
	}
}
