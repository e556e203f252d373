/*
 * Pairs a PKCS11 wrapper with a session handle; both fields are package-private, so helpers in
 * this package read them directly.
 */
package com.pelvofen.pkcs11.util;

import com.pelvofen.pkcs11.wrapper.PKCS11;

//Session holder for all vae helper functions: the token's wrapper and the open session on it
public class VaeSession {
	PKCS11 p11;
	long sessionHandle;

	public VaeSession(PKCS11 p11, long sessionHandle) {
		this.p11 = p11;
		this.sessionHandle = sessionHandle;
	}
}
