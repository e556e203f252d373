// Stand-in for the host program that hands VaeProfile its token and session: it opens the token
// stand-in from stubs/keys.properties, loads a profile and encrypts and decrypts each text it is given.
package com.pelvofen.pkcs11.example;

import com.pelvofen.pkcs11.util.VaeProfile;
import com.pelvofen.pkcs11.wrapper.PKCS11;
import com.pelvofen.pkcs11.wrapper.PKCS11Exception;

/**
 * A failure on one text is printed and the loop goes on; with fewer than three arguments, only the
 * usage line is printed.
 */
public class VaeProfileExample {
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Usage: VaeProfileExample <profiles.json> <profileName> <text>...");
			return;
		}
		VaeProfile vp = new VaeProfile(new PKCS11("stubs/keys.properties"), 1L, args[0]);
		vp.initProperties();
		vp.loadProfile(args[1]);
		for (int i = 2; i < args.length; i++) {
			try {
				String cipher = vp.encryptFpe(args[i]);
				System.out.println("Plain: " + args[i] + "  Cipher: " + cipher + "  Decrypted: " + vp.decryptFpe(cipher));
			} catch (PKCS11Exception e) {
				System.out.println("Plain: " + args[i] + "  Error: " + e.getMessage());
			}
		}
	}
}
