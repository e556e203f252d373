/*
 * Runs VaeProfile against the stub token, which reads its keys from stubs/keys.properties, using
 * profiles from src/main/resources/profiles.json. Each test gets a fresh profile object, on which
 * setUp calls initProperties before any loadProfile. The loaded profile decides how the next
 * encryptFpe and decryptFpe calls treat the text. Round trips check that format and length
 * survive, refusals are matched on the PKCS#11 code the exception carries, and findKey and
 * checkEncodingBOM are called as static helpers.
 */
package com.pelvofen.pkcs11.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import com.pelvofen.pkcs11.wrapper.PKCS11;
import com.pelvofen.pkcs11.wrapper.PKCS11Exception;

public class VaeProfileTest {
	VaeProfile vp;

	@Before
	public void setUp() throws Exception {
		// The stub token never reads the session handle, so any value passes here.
		vp = new VaeProfile(new PKCS11("stubs/keys.properties"), 1L, "src/main/resources/profiles.json");
		vp.initProperties();
	}

	// the cipher text differs, keeps the text's length and decrypts back to it
	private String roundTrip(String profile, String text) throws PKCS11Exception {
		vp.loadProfile(profile);
		String cipher = vp.encryptFpe(text);
		assertNotEquals(text, cipher);
		assertEquals(text.length(), cipher.length());
		assertEquals(text, vp.decryptFpe(cipher));
		return cipher;
	}

	@Test
	public void fpeKeepsLeftRightAndNonCharsetCharacters() throws Exception {
		// With CardNumber, the first and last four digits and the dashes are expected unchanged,
		// so only the middle eight digits may differ.
		assertTrue(roundTrip("CardNumber", "4111-1111-1111-1234").matches("4111-\\d{4}-\\d{4}-1234"));
	}

	@Test
	public void ff1RoundTrip() throws Exception {
		assertTrue(roundTrip("AlphaNumeric", "ABC123XYZ").matches("[0-9A-Z]{9}"));
	}

	@Test
	public void utf16CharsetBeyondAscii() throws Exception {
		assertTrue(roundTrip("GermanName", "Müller-Lüdenscheidt").matches("[A-Za-zÄÖÜäöüß]{6}-[A-Za-zÄÖÜäöüß]{12}"));
	}

	@Test
	public void tooShortTextPassesThrough() throws Exception {
		vp.loadProfile("GermanName");
		assertEquals("ä-", vp.encryptFpe("ä-"));
		assertEquals("ä-", vp.decryptFpe("ä-"));
	}

	private void assertRefused(boolean encrypt, String text, long code) {
		try {
			String result = encrypt ? vp.encryptFpe(text) : vp.decryptFpe(text);
			// fail throws AssertionError, which the catch below does not take, so a text that is
			// not refused fails the test.
			fail("not refused: " + text + " gave " + result);
		} catch (PKCS11Exception e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void badInputIsRefused() {
		vp.loadProfile("AlphaNumeric"); // skipNonCharset and passThrough off
		assertRefused(true, "ABC-123XYZ", 7L); // CKR_ARGUMENTS_BAD
		assertRefused(false, "ABC-123XYZ", 7L);
		assertRefused(true, "A", 7L);
		// A negative keepleft, set directly on the loaded profile, is expected to be refused as
		// well.
		vp.currentProfile.keepleft = -1;
		assertRefused(true, "ABC123XYZ", 7L);
		vp.loadProfile("CardNumber"); // the token refuses 3 digits as too short
		assertRefused(true, "4111-123-1234", 0x21L); // CKR_DATA_LEN_RANGE
		assertRefused(false, "4111-123-1234", 0x21L);
	}

	@Test
	public void findKeyByLabel() {
		assertNotEquals(0L, VaeProfile.findKey("vpkcs11_card_key"));
		assertEquals(0L, VaeProfile.findKey("no_such_key"));
	}

	@Test
	public void checkEncodingBOM() {
		assertEquals("UTF-8", VaeProfile.checkEncodingBOM(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 0x41}));
		// FF FE 00 00 also begins with the UTF-16LE mark, so this case and the next one check that
		// the four-byte mark wins.
		assertEquals("UTF-32LE", VaeProfile.checkEncodingBOM(new byte[] {(byte) 0xFF, (byte) 0xFE, 0, 0}));
		assertEquals("UTF-16LE", VaeProfile.checkEncodingBOM(new byte[] {(byte) 0xFF, (byte) 0xFE, 0x41, 0}));
		assertEquals("UTF-16", VaeProfile.checkEncodingBOM(new byte[] {(byte) 0xFE, (byte) 0xFF, 0, 0x41}));
		assertEquals("UTF-32", VaeProfile.checkEncodingBOM(new byte[] {0, 0, (byte) 0xFE, (byte) 0xFF}));
		// Bytes with no mark are expected to give ASCII.
		assertEquals("ASCII", VaeProfile.checkEncodingBOM(new byte[] {0x41, 0x42, 0x43, 0x44}));
	}
}
