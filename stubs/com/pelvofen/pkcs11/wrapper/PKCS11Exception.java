// Stand-in for the token's PKCS#11 Java wrapper (not available here): a PKCS#11 return value as an exception.
package com.pelvofen.pkcs11.wrapper;

/**
 * The message names only five codes; any other code shows as eight hex digits.
 */
public class PKCS11Exception extends Exception {
	private final long errorCode;

	public PKCS11Exception(long errorCode) {
		super(name(errorCode));
		this.errorCode = errorCode;
	}

	public long getErrorCode() {
		return errorCode;
	}

	private static String name(long code) {
		switch ((int) code) {
			case 0x07: return "CKR_ARGUMENTS_BAD";
			case 0x20: return "CKR_DATA_INVALID";
			case 0x21: return "CKR_DATA_LEN_RANGE";
			case 0x60: return "CKR_KEY_HANDLE_INVALID";
			case 0x70: return "CKR_MECHANISM_INVALID";
			default: return String.format("0x%08X", code);
		}
	}
}
