// Stand-in for the token's PKCS#11 Java wrapper (not available here): a mechanism and its parameter.
package com.pelvofen.pkcs11.wrapper;

/**
 * A mechanism code and its raw parameter bytes.
 */
public class CK_MECHANISM {
	public long mechanism;
	public byte[] pParameter;

	public CK_MECHANISM(long mechanism, byte[] parameter) {
		this.mechanism = mechanism;
		this.pParameter = parameter;
	}
}
