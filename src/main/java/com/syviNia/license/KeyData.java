package com.syviNia.license;

/**
 * What a licence key holds: product id and code (together one of the PRODUCT_ID_* values of
 * commonGlobalVariables) and the type of licence, 1 for a trial and 2 for a full licence.
 */
public class KeyData {
	private String productId;
	private String productCode;
	private int typeOfLic;

	public String getProductId() {
		return productId;
	}

	public String getProductCode() {
		return productCode;
	}

	public int getTypeOfLic() {
		return typeOfLic;
	}
}
