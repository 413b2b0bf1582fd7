/*
 * PRODUCT holds the build variant; it is a public static field, so any code can read or change it.
 */
package com.syviNia.common;

/**
 * The build variant. The partner and device builds change texts, icons, servers and tabs; this is
 * the generic build, which is none of them.
 */
public class CustomizableClass {
	public enum Products {
		GENERIC, TOUCHMATE, KARBONN, ALPHAMART, ANTIVIRUSPRO, IRAN
	}

	public static Products PRODUCT = Products.GENERIC;
}
