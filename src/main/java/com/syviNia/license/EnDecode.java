package com.syviNia.license;

/**
 * Licence key decoder. The key format is the licence server's and is not known here, so every key
 * is rejected: tDecode() never returns 0 and there is no KeyData to give.
 */
public class EnDecode {
	public static final int INVALID_KEY = 1;
	private KeyData result = null;

	/** Decodes the key into getResult(); returns 0 for a valid key, otherwise an error code. */
	public int tDecode(char[] key) {
		result = null;
		return INVALID_KEY;
	}

	public KeyData getResult() {
		return result;
	}
}
