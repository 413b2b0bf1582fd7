/*
 * Defines a checked exception carrying an integer failure code, with negative constants naming
 * each kind so callers can branch on getCode() rather than on message text.
 */
package com.syviNia.updater;

public class UpdateException extends Exception {

	public static final int InvalidURL = -1;

	public static final int InvalidAuthenticationCreds = -2;

	public static final int MissingParameters = -3;

	public static final int InvalidTempPath = -4;

	public static final int InvalidChecksum = -5;

	public static final int Stopped = -6;

	public static final int InvalidDatabasePath = -7;

	public static final int HTTPIOerror = -8;

	public static final int PlatformError = -9;

	private static final long serialVersionUID = -8880818823257613214L;

	/**
	 * Both constructors overwrite this default, and codes are not checked against the constants.
	 */
	private int m_code = 0;

	public UpdateException(int code) {
		super();
		m_code = code;
	}

	public UpdateException(int code, String detailMessage) {
		super(detailMessage);
		m_code = code;
	}

	public int getCode() {
		return m_code;
	}
}
