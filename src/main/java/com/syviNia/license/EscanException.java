package com.syviNia.license;

/** A failed exchange with one of the vendor's servers. */
public class EscanException extends Exception {
	private static final long serialVersionUID = 1L;

	public EscanException(String message) {
		super(message);
	}

	public EscanException(String message, Throwable cause) {
		super(message, cause);
	}
}
