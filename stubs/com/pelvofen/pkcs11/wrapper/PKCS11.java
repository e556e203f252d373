// Stand-in for the token's PKCS#11 Java wrapper and, behind it, the vendor's PKCS#11 library and the key
// manager that holds the keys (none of them available here). Its AES secret keys come from a key file,
// one "label=key in hex" a line; its FPE and FF1 mechanisms do NIST FF1 (BouncyCastle) over the charset
// that the mechanism parameter carries, in the encoding that the parameter's utf mode names.
package com.pelvofen.pkcs11.wrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.bouncycastle.crypto.fpe.FPEFF1Engine;
import org.bouncycastle.crypto.params.FPEParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * Keys are read in label order, so handles follow that order, and every call ignores its session
 * argument. A search runs C_FindObjectsInit, C_FindObjects and then C_FindObjectsFinal. A cipher
 * operation runs an Init call, which reads radix, tweak and charset from the parameter, and then
 * one C_Encrypt or C_Decrypt call. That call turns the text into charset indexes, runs FF1 over
 * them and maps the result back to characters.
 */
public class PKCS11 {
	private static final long CKM_FPE = 0x80004001L;
	private static final long CKM_FF1 = 0x80004002L;
	// utf modes 0 to 5: ASCII, UTF-8, UTF-16LE, UTF-16 (big-endian, no BOM), UTF-32LE, UTF-32 (big-endian)
	private static final String[] ENCODINGS = {"US-ASCII", "UTF-8", "UTF-16LE", "UTF-16BE", "UTF-32LE", "UTF-32BE"};

	private final List<String> labels = new ArrayList<String>(); // a key's handle is its index + 1
	private final List<byte[]> keys = new ArrayList<byte[]>();
	private List<Long> found; // the object search under way, if any
	private FPEFF1Engine engine; // the encrypt or decrypt operation under way, if any
	private Charset encoding;
	private int[] charset;
	private int radix;

	public PKCS11(String keyFile) throws IOException {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(keyFile)) {
			props.load(in);
		}
		for (String label : new TreeSet<String>(props.stringPropertyNames())) {
			labels.add(label);
			keys.add(Hex.decode(props.getProperty(label).trim()));
		}
	}

	public void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception {
		found = new ArrayList<Long>();
		for (int i = 0; i < labels.size(); i++) {
			boolean match = true;
			for (CK_ATTRIBUTE attr : template) {
				// Only the label and class attributes are matched and all other types are ignored,
				// whereas a real token requires every template attribute to match.
				if (attr.type == 3L) { match &= labels.get(i).equals(attr.pValue); } // CKA_LABEL
				if (attr.type == 0L) { match &= Long.valueOf(4L).equals(attr.pValue); } // CKA_CLASS: all are CKO_SECRET_KEY
			}
			if (match) { found.add(i + 1L); }
		}
	}

	/**
	 * With no search under way, found is null and this throws NullPointerException, not
	 * CKR_OPERATION_NOT_INITIALIZED as PKCS#11 gives.
	 */
	public long[] C_FindObjects(long session, long maxCount) throws PKCS11Exception {
		long[] handles = new long[(int) Math.min(maxCount, found.size())];
		for (int i = 0; i < handles.length; i++) {
			handles[i] = found.remove(0);
		}
		return handles;
	}

	public void C_FindObjectsFinal(long session) throws PKCS11Exception {
		if (found == null) {
			throw new PKCS11Exception(0x91L); // CKR_OPERATION_NOT_INITIALIZED
		}
		found = null;
	}

	public void C_EncryptInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception {
		init(true, mechanism, key);
	}

	public void C_DecryptInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception {
		init(false, mechanism, key);
	}

	public int C_Encrypt(long session, byte[] in, int inOfs, int inLen, byte[] out, int outOfs, int outLen) throws PKCS11Exception {
		return process(in, inOfs, inLen, out, outOfs, outLen);
	}

	public int C_Decrypt(long session, byte[] in, int inOfs, int inLen, byte[] out, int outOfs, int outLen) throws PKCS11Exception {
		return process(in, inOfs, inLen, out, outOfs, outLen);
	}

	private void init(boolean encrypt, CK_MECHANISM mechanism, long key) throws PKCS11Exception {
		if (key < 1 || key > keys.size()) {
			throw new PKCS11Exception(0x60L); // CKR_KEY_HANDLE_INVALID
		}
		ByteBuffer param = ByteBuffer.wrap(mechanism.pParameter); // big-endian, as VaeProfile writes it
		byte[] tweak;
		byte[] chars;
		int mode = 0;
		if (mechanism.mechanism == CKM_FF1) {
			chars = new byte[param.getInt()];
			tweak = new byte[param.getInt()];
			radix = param.getShort() & 0xFFFF;
			mode = param.get();
			param.get(chars);
			param.get(tweak);
		} else if (mechanism.mechanism == CKM_FPE) {
			tweak = new byte[8];
			param.get(tweak);
			int asciiLength = param.get() & 0xFF;
			if (param.remaining() == asciiLength) { // ASCII: charset length, charset
				radix = asciiLength;
			} else { // flag 1, utf mode, radix, charset length, charset
				mode = param.get();
				radix = param.getShort() & 0xFFFF;
				param.getInt();
			}
			chars = new byte[param.remaining()];
			param.get(chars);
		} else {
			throw new PKCS11Exception(0x70L); // CKR_MECHANISM_INVALID
		}
		encoding = Charset.forName(ENCODINGS[mode]);
		charset = new String(chars, encoding).codePoints().toArray();
		engine = new FPEFF1Engine();
		engine.init(encrypt, new FPEParameters(new KeyParameter(keys.get((int) key - 1)), radix, tweak));
	}

	// Each character becomes its index in the charset, one byte a digit (two, big-endian, above radix 256).
	private int process(byte[] in, int inOfs, int inLen, byte[] out, int outOfs, int outLen) throws PKCS11Exception {
		if (engine == null) {
			throw new PKCS11Exception(0x91L); // CKR_OPERATION_NOT_INITIALIZED
		}
		int[] text = new String(in, inOfs, inLen, encoding).codePoints().toArray();
		int width = radix > 256 ? 2 : 1;
		byte[] digits = new byte[text.length * width];
		for (int i = 0; i < text.length; i++) {
			int digit = indexOf(text[i]);
			if (digit < 0) {
				throw new PKCS11Exception(0x20L); // CKR_DATA_INVALID
			}
			if (width == 2) { digits[2 * i] = (byte) (digit >> 8); }
			digits[width * i + width - 1] = (byte) digit;
		}
		byte[] result = new byte[digits.length];
		try {
			engine.processBlock(digits, 0, digits.length, result, 0);
		} catch (IllegalArgumentException e) {
			throw new PKCS11Exception(0x21L); // CKR_DATA_LEN_RANGE
		}
		for (int i = 0; i < text.length; i++) {
			text[i] = charset[(width == 2 ? (result[2 * i] & 0xFF) << 8 : 0) | (result[width * i + width - 1] & 0xFF)];
		}
		byte[] bytes = new String(text, 0, text.length).getBytes(encoding);
		if (outLen < bytes.length) {
			return bytes.length; // the operation stays under way for the call with a buffer that fits
		}
		System.arraycopy(bytes, 0, out, outOfs, bytes.length);
		engine = null;
		return bytes.length;
	}

	private int indexOf(int codePoint) {
		for (int i = 0; i < charset.length; i++) {
			if (charset[i] == codePoint) { return i; }
		}
		return -1;
	}
}
