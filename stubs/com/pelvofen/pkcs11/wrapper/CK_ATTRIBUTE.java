// Stand-in for the token's PKCS#11 Java wrapper (not available here): a template attribute.
package com.pelvofen.pkcs11.wrapper;

/**
 * A type code and its value, kept as given.
 */
public class CK_ATTRIBUTE {
	public long type;
	public Object pValue;

	public CK_ATTRIBUTE(long type, Object value) {
		this.type = type;
		this.pValue = value;
	}
}
