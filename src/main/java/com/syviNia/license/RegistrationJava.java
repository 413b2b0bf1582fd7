package com.syviNia.license;

import com.syviNia.common.commonGlobalVariables;

import java.util.regex.Pattern;

/** Helpers for the registration data the licence server sends. */
public class RegistrationJava {

	/** Splits a server reply into its fields, which are separated by commonGlobalVariables.DATA_SEPARATER. */
	public static String[] convertToArray(String data) {
		return data.split(Pattern.quote(commonGlobalVariables.DATA_SEPARATER), -1);
	}
}
