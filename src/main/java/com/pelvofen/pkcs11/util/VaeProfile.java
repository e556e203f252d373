/*
 * Loads named format-preserving encryption profiles from a JSON file, turns one of them into a
 * character alphabet and a vendor PKCS#11 mechanism, and encrypts or decrypts strings with it.
 * Data flows from initProperties (JSON to map to vprofile) into loadProfile, which fills charList,
 * charSetBytes and radix, looks up the key handle and builds fpeMech. encryptFpe and decryptFpe
 * then filter the text, encode the remaining characters, run the token operation and splice the
 * result back into the original layout. The session is static and shared by every instance, and
 * both it and loadProfile must be set before any encrypt or decrypt call.
 */
package com.pelvofen.pkcs11.util;

import com.pelvofen.pkcs11.wrapper.CK_ATTRIBUTE;
import com.pelvofen.pkcs11.wrapper.CK_MECHANISM;
import com.pelvofen.pkcs11.wrapper.PKCS11;
import com.pelvofen.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

public class VaeProfile {
	
	/**
	 * Path read by initProperties; in this class only the three-argument constructor sets it.
	 */
	String propertiesFilePath;
	/**
	 * Byte-order marks compared by removeUTFBOM and checkEncodingBOM; the UTF-16LE mark is also
	 * the first two bytes of the UTF-32LE mark.
	 */
	public static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
	public static final byte[] UTF16BE_BOM = {(byte) 0xFE, (byte) 0xFF};
	public static final byte[] UTF16LE_BOM = {(byte) 0xFF, (byte) 0xFE};
	public static final byte[] UTF32BE_BOM = {(byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF};
	public static final byte[] UTF32LE_BOM = {(byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00};
	
	
	//////////////////////////////////////////////////////////
	//Vendor extension mechanisms and attributes
	public static final long CKM_THALES_FPE = 0x80004001L;
	/**
	 * Mechanism type used with the FF1 parameter layout built in setProfileFpeMechanism.
	 */
	public static final long CKM_THALES_FF1 = 0x80004002L;
	public static final long CKA_THALES_CACHE_CLEAR = 0x80000066L;
	
	
	public static final String[] Encoding = {"ASCII", "UTF-8", "UTF-16LE", "UTF-16", "UTF-32LE", "UTF-32"};
	/**
	 * Selects which parameter layout and mechanism type setProfileFpeMechanism builds; the
	 * profile's encMode is upper-cased before lookup, so any case is accepted.
	 */
	public enum EncryptMode { FPE, FF1 };

	//Session holder for all vae helper functions
	static VaeSession _session = null;
	
	//vae profile map, key is profileName
	Map<String, vprofile> vProfiles = new HashMap<String, vprofile>();
	/**
	 * Profile chosen by the latest loadProfile; every encrypt and decrypt call reads its alphabet,
	 * keep counts, mechanism and key handle from here, so loadProfile must run first.
	 */
	vprofile currentProfile;

	static String defaultKeyName = "vpkcs11_java_test_key";
	/**
	 * Eight bytes, exactly the number the non-ASCII FPE parameter copies from a tweak.
	 */
	static byte[] defaultTweak = new byte[] { 7, 6, 5, 4, 3, 2, 1, 0 };
	
	//Data classes for vae Profiles
	public class vprofile {
		String profileName;
		String keyName;
		EncryptMode encMode;		//Enum = FPE or FF1
		/**
		 * Number of alphabet characters left untouched at the start of the text; non-alphabet
		 * characters passed over on the way are kept as well.
		 */
		int keepleft;
		int keepright;
		char charSetChoice;  					//l, r or empty 
		String charSetStr;
		/**
		 * The alphabet encoded in utfMode, one unit after another in sorted order; built by
		 * loadProfile and copied into the mechanism parameter.
		 */
		byte[] charSetBytes;
		/**
		 * Every UTF-16 char of the alphabet, boxed as Character, used for membership tests while
		 * filtering text; filled by loadProfile.
		 */
		List  charList;

		/**
		 * Symbol count as loadProfile tallies it; written as a 16-bit field, so only its low 16
		 * bits reach the mechanism.
		 */
		int radix; // => base in FPE
		String utfMode;  //UTF-8, UTF-16LE, UTF-16 | UTF-32LE, UTF-32,  ASCII => Byte range from 0x00 to 0x7F
		/**
		 * When true (the default) characters outside the alphabet stay in place and are skipped;
		 * when false they make encrypt and decrypt fail.
		 */
		boolean skipNonCharset;
		
		boolean autoTweak;
		/**
		 * Bytes placed in the mechanism parameter; parsed from hex in the profile, otherwise
		 * defaultTweak.
		 */
		byte[] tweak;
		/**
		 * Object handle from findKey; 0 when no matching key was found.
		 */
		long keyID; // Key ID
		/**
		 * Decides the outcome when fewer than two alphabet characters remain: true returns them
		 * unchanged, false fails the call.
		 */
		boolean passthrough;

		/**
		 * Mechanism with its packed parameter, rebuilt by setProfileFpeMechanism on every
		 * loadProfile.
		 */
		CK_MECHANISM fpeMech;
		
		public vprofile(String profName) { profileName = profName; }
		public vprofile(Map<String, Object> prof) {	setProfile(prof); }
		/**
		 * Reads each setting from the map built by toMap and uses the stated default when the key
		 * is absent; numbers must arrive as Integer and flags as Boolean, because the casts below
		 * unbox them directly.
		 */
		public void setProfile(Map<String, Object> prof) {
			try {
				keyName = (prof.containsKey("keyName")) ? (String) prof.get("keyName") : defaultKeyName;
				encMode = (prof.containsKey("encMode")) ? EncryptMode.valueOf(((String) prof.get("encMode")).toUpperCase()) : EncryptMode.FPE; //default to FPE
				keepleft = (prof.containsKey("keepLeft")) ? (int) prof.get("keepLeft") : 0;
				keepright = (prof.containsKey("keepRight")) ? (int) prof.get("keepRight") : 0;
				//charSet looks like "l:<characters>" for a list of characters
				//or "r:<hex ranges>" for code point ranges such as 30-39,41
				String tempCS = (prof.containsKey("charSet")) ? (String) prof.get("charSet") : null;
				if (tempCS == null || tempCS.isEmpty() ) {
					charSetChoice = 'l';
					charSetStr = "0123456789";
				} else {
					// A colon as the second character marks the prefixed form, so "l:abc" gives
					// choice 'l' with alphabet "abc" and "r:30-39" gives choice 'r' with "30-39";
					// loadProfile acts only on 'l' and 'r'.
					if (tempCS.length() > 1 && tempCS.charAt(1) == ':')  {
						charSetChoice = tempCS.charAt(0); 
						if (tempCS.length()>2) { charSetStr = tempCS.substring(2); }
					}
					else {
						charSetChoice = 'r'; 
						charSetStr = tempCS; //without a "x:" prefix the charSet is taken as ranges
					}
				}
				// Upper-cased so the case-sensitive "ASCII" test in setProfileFpeMechanism matches
				// however the file spells it.
				utfMode = (prof.containsKey("utfMode")) ? ((String)prof.get("utfMode")).toUpperCase() : "UTF-32LE";
				skipNonCharset = (prof.containsKey("skipNonCharset")) ? (boolean) prof.get("skipNonCharset") : true;
				autoTweak = (prof.containsKey("autoTweak")) ? (boolean) prof.get("autoTweak") : false;
				tweak = (prof.containsKey("tweak")) ? hexStringToByteArray((String) prof.get("tweak")) : defaultTweak;
				passthrough = (prof.containsKey("passThrough")) ? (boolean) prof.get("passThrough") : true;
				
			} catch (Exception ex) {
				//Use default as stated
				System.out.println(ex.getStackTrace());
			}
		}
		
		/**
		 * Reads two hex digits per byte, high nibble first, so "0A1B" gives {0x0A, 0x1B}; the
		 * string needs an even length because each step also reads the character after i.
		 */
		public byte[] hexStringToByteArray(String s) {
		    int len = s.length();
		    byte[] data = new byte[len / 2];
		    for (int i = 0; i < len; i += 2) {
		        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
		                             + Character.digit(s.charAt(i+1), 16));
		    }
		    return data;
		}
		
	}
	
	/////////////////////////////////////////////////////////////
	//Here starts the vProfile manager
	
	public VaeProfile() {
	}
	
	/**
	 * Replaces the static session shared by all instances, so the latest constructor or
	 * setP11Session call applies to every caller.
	 */
	public VaeProfile(PKCS11 p11, long p11Session) {
		_session = new VaeSession(p11, p11Session);
	}
	
	/**
	 * Only records the file path; nothing is read until initProperties.
	 */
	public VaeProfile(PKCS11 p11, long p11Session, String propfile) {
		_session = new VaeSession(p11, p11Session);
		this.propertiesFilePath = propfile;
	}
	
	/**
	 * Same effect as the session constructors: the static session is replaced for every instance.
	 */
	public void setP11Session(PKCS11 p11, long p11Session) {
		_session = new VaeSession(p11, p11Session);
	}
	
	/**
	 * Byte order for packing alphabet and text characters: LE names give little-endian, plain
	 * UTF-16 and UTF-32 give big-endian as Java's encoders do for those names, and UTF-8, ASCII or
	 * unknown names fall back to platform order, which is never used to write their bytes because
	 * those come straight from the encoder.
	 */
	public static ByteOrder getSelByteOrder(String m) {
		//UTF-8, UTF-16LE, UTF-16 | UTF-32LE, UTF-32,  ASCII
		//BIG_ENDIAN, LITTLE_ENDIAN
		ByteOrder bOrder = ByteOrder.nativeOrder();
		if (m.equalsIgnoreCase("UTF-8")) { bOrder = ByteOrder.nativeOrder(); }
		else if (m.equalsIgnoreCase("UTF-16LE")) { bOrder = ByteOrder.LITTLE_ENDIAN; } 
		else if (m.equalsIgnoreCase("UTF-16")) { bOrder = ByteOrder.BIG_ENDIAN; }
		else if (m.equalsIgnoreCase("UTF-32LE")) { bOrder = ByteOrder.LITTLE_ENDIAN; } 
		else if (m.equalsIgnoreCase("UTF-32")) { bOrder = ByteOrder.BIG_ENDIAN; } 
		return bOrder;
	}
	
	/**
	 * Numeric code for an encoding name (ASCII 0, UTF-8 1, UTF-16LE 2, UTF-16 3, UTF-32LE 4,
	 * UTF-32 5, otherwise -1); it chooses how characters are packed and is written into the
	 * mechanism parameter as the mode byte.
	 */
	public static byte getUtfMode(String m) {
		//UTF-8, UTF-16LE, UTF-16 | UTF-32LE, UTF-32,  ASCII
		//BIG_ENDIAN, LITTLE_ENDIAN
		byte mode = -1;
		if (m.equalsIgnoreCase("UTF-8")) { mode = 1; }
		else if (m.equalsIgnoreCase("UTF-16LE")) { mode = 2; } 
		else if (m.equalsIgnoreCase("UTF-16")) { mode = 3; }
		else if (m.equalsIgnoreCase("UTF-32LE")) { mode = 4; } 
		else if (m.equalsIgnoreCase("UTF-32")) { mode = 5; } 
		else if (m.equalsIgnoreCase("ASCII")) {  mode = 0;   }
		return mode;
	}
	
	/**
	 * Returns the input itself unless it starts with the mark for the given mode code, then a copy
	 * without those bytes; the length test is strict, so an array holding only the mark comes back
	 * whole. Callers pass 3 whatever the profile mode, stripping only the FE FF mark Java's UTF-16
	 * encoder puts before each encoded string.
	 */
	private static byte[] removeUTFBOM(byte[] orig, int utfMode) {
		byte[] dst = orig;
		switch (utfMode) {
			case 1:  //utf-8
				if (orig.length > 3) { 	if ((orig[0] == UTF8_BOM[0]) && (orig[1] == UTF8_BOM[1]) && (orig[2]  == UTF8_BOM[2]) )
					{ dst = Arrays.copyOfRange(orig, 3, orig.length); }
				}
				break;
			case 2: //utf-16LE
				if (orig.length > 2) { 	if ((orig[0] == UTF16LE_BOM[0]) && (orig[1] == UTF16LE_BOM[1]) )
					{ dst = Arrays.copyOfRange(orig, 2, orig.length); }
				}
				break;
			case 3:  //utf-16
				if (orig.length > 2) { 	if ((orig[0] == UTF16BE_BOM[0]) && (orig[1] == UTF16BE_BOM[1]) )
					{ dst = Arrays.copyOfRange(orig, 2, orig.length); }
				}
				break;
			case 4:  //utf-32LE
				if (orig.length > 4) { 	if ((orig[0] == UTF32LE_BOM[0]) && (orig[1] == UTF32LE_BOM[1]) && (orig[2] == UTF32LE_BOM[2]) && (orig[3] == UTF32LE_BOM[3]))
					{ dst = Arrays.copyOfRange(orig, 4, orig.length); }
				}
				break;
			case 5: //utf-32
				if (orig.length > 4) { 	if ((orig[0] == UTF32BE_BOM[0]) && (orig[1] == UTF32BE_BOM[1]) && (orig[2] == UTF32BE_BOM[2]) && (orig[3] == UTF32BE_BOM[3]))
					{ dst = Arrays.copyOfRange(orig, 4, orig.length); }
				}
				break;
			default:
				//ascii
				break;
		}
		return dst;
	}
	
	/**
	 * Expects a top-level object whose "Profiles" array holds objects, each with a string
	 * profileName; each becomes a vprofile stored under that name, and a repeated name replaces
	 * the earlier entry. A missing file only prints a message and leaves the map unchanged, while
	 * malformed JSON or a missing field ends the method with an unchecked exception.
	 */
	public void initProperties()   {
		try {
			JsonReader reader = Json.createReader(new FileReader(propertiesFilePath));
			JsonObject profileMap = reader.readObject();
			JsonArray array = profileMap.getJsonArray("Profiles");
			reader.close();
			
			for (int i=0; i< array.size(); i++) {
				JsonObject subNode = array.getJsonObject(i);
				String proName = subNode.getString("profileName");
				vprofile prof = new vprofile(proName);
				prof.setProfile(VaeProfile.toMap(subNode));
				vProfiles.put(proName, prof);
			}
					
		} catch (FileNotFoundException e) {
			System.out.println("The properties file: " + propertiesFilePath + " is not found.");
		}
	}
	
	/**
	 * Turns a JSON object into plain Java values for setProfile: strings become String, numbers
	 * become int through getInt so 2.7 becomes 2, true and false become Boolean, arrays and
	 * objects recurse, and null stays a JsonValue. Branch order matters because JsonString and
	 * JsonNumber are also JsonValue, so only literals reach the last branch.
	 */
	public static Map<String, Object> toMap(JsonObject object) throws JsonException {
	    Map<String, Object> map = new HashMap<String, Object>();

	    for (String key : object.keySet()) {
	        Object value = object.get(key);
	        if (value instanceof JsonArray) {
	            value = toList((JsonArray) value);
	        }

	        else if (value instanceof JsonObject) {
	            value = toMap((JsonObject) value);
	        }
	        
	        else if (value instanceof JsonString) {
	            value = object.getString(key);
	        }
	        
	        else if (value instanceof JsonNumber) {
	            value = object.getInt(key);
	        }
	        
	        else if (value instanceof JsonValue) {
	            JsonValue.ValueType vType = ((JsonValue) value).getValueType();
	            switch (vType) {
		            case FALSE:
		            	value = Boolean.FALSE;
		            	break;
		            case TRUE:
		            	value = Boolean.TRUE;
		            	break;
	            	default:
	            		//ignore
	            }
	        }
	        
	        map.put(key, value);
	    }
	    return map;
	}

	/**
	 * Only nested arrays and objects are converted; strings, numbers and booleans inside an array
	 * stay javax.json values, unlike in toMap.
	 */
	public static List<Object> toList(JsonArray array) {
	    List<Object> list = new ArrayList<Object>();
	    for (int i = 0; i < array.size(); i++) {
	        Object value = array.get(i);
	        if (value instanceof JsonArray) {
	            value = toList((JsonArray) value);
	        }

	        else if (value instanceof JsonObject) {
	            value = toMap((JsonObject) value);
	        }
	        
	        list.add(value);
	    }
	    return list;
	}
	
	/**
	 * Makes proName current and derives its alphabet: charList for membership tests, charSetBytes
	 * in the profile encoding, and radix. The key handle and mechanism come last because
	 * setProfileFpeMechanism reads charSetBytes and radix. The name must have been loaded by
	 * initProperties; an unknown name leaves currentProfile null and the next dereference throws.
	 */
	public void loadProfile(String proName) {
		currentProfile = vProfiles.get(proName);
		
		ByteOrder bfOrder = VaeProfile.getSelByteOrder(currentProfile.utfMode);
		byte btUtf = VaeProfile.getUtfMode(currentProfile.utfMode);

		int textRadix = 0;
		ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();		//full character set in whatever mode
		// Range form: comma-separated hex code points or start-end pairs, so "30-39,41" yields
		// 0x30 through 0x39 plus 0x41, eleven code points, with duplicates dropped and the list
		// sorted before encoding.
		if (currentProfile.charSetChoice == 'r') {
			String[] ranges = currentProfile.charSetStr.split(",");
			List<Integer> codes = new ArrayList<Integer>();
			try {
				bOutStream.reset();
				for (String range : ranges) {
					int idx = range.indexOf('-');
					if (idx != -1) {
						int start = Integer.valueOf(range.substring(0,idx).trim(), 16);		//radix 16 for unicode
						int end = Integer.valueOf(range.substring(idx+1).trim(), 16);
						for (int cp = start; cp <= end; cp++) {
							if (!codes.contains(cp)) {
								codes.add(cp);
							}
						}
					} else {
						int val = Integer.valueOf(range.trim(), 16);
						if (!codes.contains(val)) {
							codes.add(val);
						}
					}
				}
				
				Collections.sort(codes);
				currentProfile.charList = new ArrayList();
				for (int cp : codes) {
					// A code point above U+FFFF becomes two surrogate chars, and both go into
					// charList.
					char[] chrs = Character.toChars(cp);
					
					for (char c : chrs) {
						currentProfile.charList.add(c);
					}
					
					String chStr = new String(chrs);
					byte[] bytez = chStr.getBytes(currentProfile.utfMode);
					bytez = VaeProfile.removeUTFBOM(bytez, 3); //UTF-16 bom removed
					ByteBuffer bf = ByteBuffer.allocate(bytez.length);
					bf.order(bfOrder);
					//handle UTF-32 separately as its 4 byte ints
					if (btUtf == 4 || btUtf == 5) {
						// For UTF-32 the code point itself is written as one int into the four
						// bytes the encoder produced and counts as one symbol; the order is set
						// before asIntBuffer because a view takes the buffer's order when it is
						// created.
						bf.asIntBuffer().put(cp);
						textRadix++;
					} else {
						// Other encodings keep the encoder's bytes and count one symbol per UTF-16
						// char, so a surrogate pair counts twice here.
						bf = ByteBuffer.wrap(bytez).order(bfOrder);
						for (char c : chrs) {
							textRadix++;
						}
					}
					
					bOutStream.write(bf.array());
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException ie) {
				
			}
			currentProfile.charSetBytes = bOutStream.toByteArray();
			currentProfile.radix = textRadix;
		}
		
		else if (currentProfile.charSetChoice == 'l') {
			// Dropping CR and LF keeps a charset written across lines in the file from adding
			// line-break symbols.
			currentProfile.charSetStr = currentProfile.charSetStr.replaceAll("[\n\r]", ""); //remove crs and lfs if there
			try {
				char[] charSet = currentProfile.charSetStr.toCharArray();
				//go through charSet to make sure there are no double occurrences of characters
				if (btUtf == 0) { //ascii mode, no change in byte size of chars 
					currentProfile.charList = new ArrayList();
					// Sorting puts duplicates next to each other; the loop compacts unique chars
					// to the front with end indexing the last kept one, so "3311" sorts to "1133",
					// keeps "13" and gives radix 2.
					Arrays.sort(charSet);
					int sortUniLen = charSet.length, end = 0;
					if (sortUniLen > 0) {
						currentProfile.charList.add(charSet[0]);
					}
					for (int cur = 1; cur < sortUniLen; cur++) {
						if (charSet[cur] != charSet[end]) {
							charSet[++end] = charSet[cur];
							currentProfile.charList.add(charSet[end]);
						}
					}
					byte[] chrBytes = new String(charSet).getBytes();
					byte[] finalBytes = Arrays.copyOf(chrBytes, end + 1);
					currentProfile.charSetStr = new String(finalBytes, Charset.forName(currentProfile.utfMode));
					currentProfile.charSetBytes = currentProfile.charSetStr.getBytes();
					currentProfile.radix = currentProfile.charSetStr.length();
				} else { //need the byte stream of the chars plus bytebuffers
					bOutStream.reset();
					currentProfile.charList = new ArrayList();
					char[] chars = currentProfile.charSetStr.toCharArray();
					Arrays.sort(chars);
					// Sorted chars are encoded one by one exactly as encryptFpe encodes text, with
					// charList doubling as the duplicate check, so each distinct char adds one
					// unit to charSetBytes and one to radix.
					for (char c : chars) {
						if (!currentProfile.charList.contains(c)) {
							currentProfile.charList.add(c);
						
							String chStr = new String(new char[] {c});
							byte[] bytez = chStr.getBytes(currentProfile.utfMode);
							bytez = VaeProfile.removeUTFBOM(bytez, 3); //UTF-16 bom removed
							ByteBuffer bf = ByteBuffer.allocate(bytez.length);
							bf.order(bfOrder);
							//handle UTF-32 separately as its 4 byte ints
							if (btUtf == 4 || btUtf == 5) {
								bf.asIntBuffer().put(c);
							} else if (btUtf == 1) { //utf-8
								bf = ByteBuffer.wrap(bytez).order(bfOrder);
							} else {
								// UTF-16 variants write the char in the chosen order into the two
								// bytes left after the mark is stripped.
								bf.asCharBuffer().put(c);
							}
							textRadix++;
							bOutStream.write(bf.array());
						}
					}
					currentProfile.charSetBytes = bOutStream.toByteArray();
					currentProfile.radix = textRadix;
				}
			} catch (UnsupportedEncodingException e1) {
			} catch (IOException ie) {
				
			}
		}
		
		//very important to have the current active keyID if there is one.
		currentProfile.keyID = findKey(currentProfile.keyName);
		VaeProfile.setProfileFpeMechanism(currentProfile);
	}

	/**
	 * Packs the mechanism parameter from a profile already prepared by loadProfile; every
	 * multi-byte number in it is big-endian whatever the text encoding.
	 */
	static void setProfileFpeMechanism(vprofile vp) {
		//UTF-8, UTF-16LE, UTF-16 | UTF-32LE, UTF-32,  ASCII
		byte btUtf = VaeProfile.getUtfMode(vp.utfMode);
		try {
			if (vp.encMode == EncryptMode.FPE) {
				ByteArrayOutputStream bos;
				DataOutputStream dos; 
				// ASCII layout: the whole tweak, one length byte, then the alphabet; the length
				// keeps only its low 8 bits, so a 300-byte alphabet is recorded as 44.
				if (vp.utfMode.equals("ASCII")) { //tweak followed by the charset length byte
					bos = new ByteArrayOutputStream(vp.tweak.length + 1 + vp.charSetBytes.length);
					dos = new DataOutputStream(bos);
					dos.write(vp.tweak, 0, vp.tweak.length); //ASCII mode
					byte len = (byte)((vp.charSetBytes != null) ? vp.charSetBytes.length : 1);
					dos.write(len & 0xFF); //low byte of the charset length
				} else {
					// Other encodings use a 16-byte header: exactly 8 tweak bytes, flag 1, mode
					// code, 2-byte radix and 4-byte alphabet length, so the tweak needs at least 8
					// bytes and any extra is not sent. Ten digits in UTF-32LE give 40 alphabet
					// bytes, radix 10 and a 56-byte parameter.
					bos = new ByteArrayOutputStream(16 + vp.charSetBytes.length);
					dos = new DataOutputStream(bos);
					// 8 byte tweak, flag, utf mode, radix and charset length
					dos.write(vp.tweak, 0, 8); //tweak
					dos.write(1); //for utf8, utf16, utf32
					dos.write(btUtf & 0xFF); //mode       
					ByteBuffer short_buffer = ByteBuffer.allocate(2);
					short_buffer.order(ByteOrder.BIG_ENDIAN).putShort((short)(vp.radix & 0xffff));
					dos.write(short_buffer.array());
					ByteBuffer int_buffer = ByteBuffer.allocate(4);
					int_buffer.order(ByteOrder.BIG_ENDIAN).putInt(vp.charSetBytes.length);
					dos.write(int_buffer.array());
					
				}
				dos.write(vp.charSetBytes, 0, vp.charSetBytes.length);
				dos.flush();
				vp.fpeMech = new CK_MECHANISM(CKM_THALES_FPE, bos.toByteArray());
			} else if (vp.encMode == EncryptMode.FF1) {
				// FF1 layout: an 11-byte header of 4-byte alphabet length, 4-byte tweak length (0
				// when null), 2-byte radix and mode byte, followed by the alphabet and then the
				// tweak, if any.
				ByteArrayOutputStream bos = new ByteArrayOutputStream(11 +  vp.charSetBytes.length + (vp.tweak != null ? vp.tweak.length : 0));
				DataOutputStream dos = new DataOutputStream(bos);
				ByteBuffer int_buffer = ByteBuffer.allocate(4);
				int_buffer.order(ByteOrder.BIG_ENDIAN).putInt(vp.charSetBytes.length);
				dos.write(int_buffer.array()); // total char set length 
				ByteBuffer int_buffer2 = ByteBuffer.allocate(4);
				int_buffer2.order(ByteOrder.BIG_ENDIAN).putInt(vp.tweak != null ? vp.tweak.length: 0);
				dos.write(int_buffer2.array()); //tweak length 
				ByteBuffer short_buffer = ByteBuffer.allocate(2);
				short_buffer.order(ByteOrder.BIG_ENDIAN).putShort((short)(vp.radix & 0xffff));
				dos.write(short_buffer.array()); // radix 
				dos.write(btUtf & 0xFF); //utf mode
				
				dos.write(vp.charSetBytes, 0, vp.charSetBytes.length);
				if (vp.tweak != null) {
					dos.write(vp.tweak, 0, vp.tweak.length);
				}
				dos.flush();
				vp.fpeMech = new CK_MECHANISM(CKM_THALES_FF1, bos.toByteArray());
			}
		} catch (IOException ie) {
		}
	}

	/**
	 * Names the encoding from a leading byte-order mark, "ASCII" when none matches. UTF-32LE is
	 * tested before UTF-16LE because FF FE also begins the UTF-32LE mark; the array must be long
	 * enough for each comparison that is reached.
	 */
	public static String checkEncodingBOM(byte[] bytes) {
		String type = "ASCII";
		if ((bytes[0] == UTF8_BOM[0]) && (bytes[1] == UTF8_BOM[1]) && (bytes[2]  == UTF8_BOM[2]) )
			{ type = "UTF-8"; }
		else if ((bytes[0] == UTF32LE_BOM[0]) && (bytes[1] == UTF32LE_BOM[1]) && (bytes[2] == UTF32LE_BOM[2]) && (bytes[3] == UTF32LE_BOM[3]))
			{ type = "UTF-32LE"; }
		else if ((bytes[0] == UTF16LE_BOM[0]) && (bytes[1] == UTF16LE_BOM[1]) )
			{ type = "UTF-16LE"; }
		else if ((bytes[0] == UTF16BE_BOM[0]) && (bytes[1] == UTF16BE_BOM[1]) )
			{ type = "UTF-16"; }
		else if ((bytes[0] == UTF32BE_BOM[0]) && (bytes[1] == UTF32BE_BOM[1]) && (bytes[2] == UTF32BE_BOM[2]) && (bytes[3] == UTF32BE_BOM[3]))
			{ type = "UTF-32"; }
		return type;
	}

	/**
	 * Returns the handle of the first secret key whose label equals loadedKey and carries the
	 * vendor attribute set to true, or 0 when nothing matches or the token reports an error. The
	 * search is finalized first because PKCS#11 allows one active object search per session; the
	 * error raised when none is open is ignored.
	 */
	public static long findKey(String loadedKey)  {
		long keyIdHandle = 0;
		CK_ATTRIBUTE[] attributesFindObject = new CK_ATTRIBUTE[3];
		attributesFindObject[0] = new CK_ATTRIBUTE(3L, loadedKey); // CKA_LABEL
		attributesFindObject[1] = new CK_ATTRIBUTE(0L, 4L); // CKA_CLASS, CKO_SECRET_KEY
		attributesFindObject[2] = new CK_ATTRIBUTE(CKA_THALES_CACHE_CLEAR, true);
		long _hObj[] = null;
		try {
			try { _session.p11.C_FindObjectsFinal (_session.sessionHandle); } catch (PKCS11Exception e) { } //ends a search left open, if any
			_session.p11.C_FindObjectsInit(_session.sessionHandle, attributesFindObject);
			_hObj = _session.p11.C_FindObjects(_session.sessionHandle, 1);
			_session.p11.C_FindObjectsFinal (_session.sessionHandle);
			
			if (_hObj.length > 0 ) {
				keyIdHandle = _hObj[0];
			} else {
				System.out.println("The key: " + loadedKey + " is not found.");
			}
		} catch (PKCS11Exception e) {
			if (e.getErrorCode() == 130L) {
				// CKR_OBJECT_HANDLE_INVALID: treated as no key found
			} else {
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		} catch (Exception e) {
			System.out.println("Exception thrown.");
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		
		return keyIdHandle;
	}
	
	/**
	 * Encrypts only the alphabet characters between the kept ends and puts the cipher characters
	 * back at their positions, so separators and kept characters pass unchanged. Keep counts count
	 * alphabet characters, not positions: with digits, keepleft 2, keepright 4 and "12-34-5678",
	 * keepleftPos is 2, keeprightPos is 4, the middle "-34-" filters to "34", and cipher "xy" is
	 * spliced in as "12-xy-5678".
	 */
	public String encryptFpe(String text) throws PKCS11Exception {
		ByteArrayOutputStream bOutPutStream = new ByteArrayOutputStream();
		byte bContent[] = null;
		byte bResultContent[] = null;
		String errMessage = null;
		String resultText = null;
		
		String originalText = new String(text);
		try {
			ByteOrder bfOrder = VaeProfile.getSelByteOrder(currentProfile.utfMode);
			byte btUtf = VaeProfile.getUtfMode(currentProfile.utfMode);
			
			// check if any character not in current charset
			char[] origLineCharArr = text.toCharArray();
			// With skipNonCharset off, every character, kept ends included, must belong to the
			// alphabet.
			if (!currentProfile.skipNonCharset) {
				for (char origLineChar : origLineCharArr) {
					boolean charInCharSet = currentProfile.charList.contains(origLineChar);
					if (!charInCharSet ) {
						errMessage = "Error: Invalid character(s) in the input line not exist in charSet.\n";
						System.out.println(errMessage);
						throw new PKCS11Exception(7L); // CKR_ARGUMENTS_BAD
					}
				}
			}			

			if (currentProfile.keepleft < 0 || currentProfile.keepright < 0) {
				errMessage = "Error: Invalid keepleft or keepright; input length: " + text.length() + ".\n" ;
				System.out.println(errMessage);
				throw new PKCS11Exception(7L); // CKR_ARGUMENTS_BAD
			}
			
			int keepleftPos = 0;
			int keepleftCount = 0;
			// Scanning stops at the end of the text, so a keep count above the number of alphabet
			// characters keeps everything; when the two ends overlap, the middle loop below runs
			// zero times.
			while (keepleftCount < currentProfile.keepleft && keepleftPos < originalText.length()) {
				char qChar = originalText.charAt(keepleftPos);
				keepleftPos++;
				boolean charInCharSet = currentProfile.charList.contains(qChar);
				if (charInCharSet) { keepleftCount++; }
			}
			
			int keeprightPos = 0; //counted back from the last character
			int keeprightCount = 0;
			while (keeprightCount < currentProfile.keepright && keeprightPos< originalText.length()) {
				char qChar = originalText.charAt(originalText.length()-(1 + keeprightPos));
				keeprightPos++;
				boolean charInCharSet = currentProfile.charList.contains(qChar);
				if (charInCharSet) { keeprightCount++; }
			}
			
			StringBuilder filteredTextBuild = new StringBuilder();
			String filteredPlainText = null;
			for (int i = keepleftPos; i < text.length() - keeprightPos; i++) {
				char vaeChar = text.charAt(i);
				boolean charInCharSet = currentProfile.charList.contains(vaeChar);
				if (charInCharSet) { filteredTextBuild.append(vaeChar); }
			}
			filteredPlainText = filteredTextBuild.toString();
			
			char[] charArr = filteredPlainText.toCharArray();
			for (char vaeChar : charArr) {
				// Each char is encoded as in loadProfile so the data matches the alphabet in the
				// mechanism: UTF-32 writes it as an int, UTF-8 and ASCII use encoder bytes, UTF-16
				// variants write it in the profile order.
				String chStr = new String(new char[] {vaeChar});
				byte[] bytez = chStr.getBytes(currentProfile.utfMode);
				bytez = VaeProfile.removeUTFBOM(bytez, 3); //UTF-16 bom removed
				ByteBuffer bf = ByteBuffer.allocate(bytez.length);
				bf.order(bfOrder);
				//handle UTF-32 separately as its 4 byte ints
				if (btUtf == 4 || btUtf == 5) {
					bf.asIntBuffer().put(vaeChar);
				} else if (btUtf == 1 || btUtf == 0) { //utf-8 or ascii
					bf = ByteBuffer.wrap(bytez).order(bfOrder);
				} else {
					bf.asCharBuffer().put(vaeChar);
				}
				bOutPutStream.write(bf.array());
			}
			
			bContent = bOutPutStream.toByteArray();
			
			// Fewer than two characters are never sent to the token; with passThrough the filtered
			// text is returned instead, so "A-1" with digits comes back as "A-1" after splicing,
			// otherwise the call fails.
			if ((bContent != null) && (filteredPlainText.length() >= 2)) {
				bResultContent = this.encryptFpe(bContent);
				resultText = new String(bResultContent, Charset.forName(currentProfile.utfMode));
			} else if (currentProfile.passthrough) {
				resultText = filteredPlainText;
			} else {
				errMessage = "Error: Invalid length for filteredPlainText: " + filteredPlainText.length() + ".\n";
				System.out.println(errMessage);
				throw new PKCS11Exception(7L); // CKR_ARGUMENTS_BAD
			}
			
			//Now there may be some skipNonCharset to end up with
			if (originalText.length() > resultText.length()) {
				// Splicing runs only when the original is longer than the result, meaning
				// something was kept or filtered out; otherwise the result already covers the
				// whole text.
				StringBuilder finalTextBuild = new StringBuilder();
				int cipPos = 0;
				for (int oPos = 0; oPos < originalText.length(); oPos++) {
					char outChar = originalText.charAt(oPos);
					boolean putCharacter = true; 
					// A position takes the next result char only inside the middle span, only for
					// alphabet chars, and only while result chars remain.
					if (oPos >= keepleftPos 
							&& oPos < originalText.length() - keeprightPos 
							&& currentProfile.charList.contains(outChar) 
							&& cipPos < resultText.length()) {
						finalTextBuild.append(resultText.charAt(cipPos));
						cipPos++;
						putCharacter = false;
					} 
					
					if (putCharacter) {
						finalTextBuild.append(outChar);
					}
				}
				resultText = finalTextBuild.toString(); 
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException ie) {
			//ignore
		}
		
		return resultText;
	}
	
	/**
	 * Runs one token encryption with the current profile's mechanism and key handle. The first
	 * C_Encrypt, given an empty output buffer, is used only for the length it reports, which sizes
	 * the buffer for the second call; the output is then copied to the length the second call
	 * reports. Token errors are printed and rethrown.
	 */
	public byte[] encryptFpe(byte[] data) throws PKCS11Exception {
		byte[] encData = null;
		byte[] encDataOut = null;
		byte[] encDataout = new byte[0];
		int encDatalength = data.length;

		// Encrypt
		try {
			_session.p11.C_EncryptInit(_session.sessionHandle, currentProfile.fpeMech, currentProfile.keyID);
			
			int EncryptedLen = _session.p11.C_Encrypt(_session.sessionHandle, data, 0, encDatalength, encDataout, 0, 0);
			System.out.println("C_Encrypt success. Encrypted data len = " + EncryptedLen);
			encData = new byte[EncryptedLen];
			
			EncryptedLen = _session.p11.C_Encrypt(_session.sessionHandle, data, 0, encDatalength, encData, 0, EncryptedLen);
			System.out.println("C_Encrypt 2nd call succeed. Encrypted data len = " + EncryptedLen);

			encDataOut = new byte[EncryptedLen];
			System.arraycopy(encData, 0, encDataOut, 0, EncryptedLen);
		} catch (PKCS11Exception px) {
			px.printStackTrace();
			throw px;
		}

		return encDataOut;
	}
	
	/**
	 * Mirror of encryptFpe: the same keep and filter rules pick the ciphertext characters,
	 * decryption runs only on two or more of them, and the plaintext is spliced back at the same
	 * positions, so kept ends and separators must be unchanged since encryption.
	 */
	public String decryptFpe(String text) throws PKCS11Exception {
		ByteArrayOutputStream bOutPutStream = new ByteArrayOutputStream();
		byte bContent[] = null;
		String errMessage = null;
		String resultText = null;
		byte bResultContent[] = null;
		ByteOrder bfOrder = VaeProfile.getSelByteOrder(currentProfile.utfMode);
		byte btUtf = VaeProfile.getUtfMode(currentProfile.utfMode);
		
		String originalText = new String(text);
		try {
			// check if any character not in current charset
			char[] origLineCharArr = text.toCharArray();
			if (!currentProfile.skipNonCharset) {
				for (char origLineChar : origLineCharArr) {
					boolean charInCharSet = currentProfile.charList.contains(origLineChar);
					if (!charInCharSet ) {
						errMessage = "Error: Invalid character(s) in the input line not exist in charSet.\n";
						System.out.println(errMessage);
						throw new PKCS11Exception(7L); // CKR_ARGUMENTS_BAD
					}
				}
			}	

			if (currentProfile.keepleft < 0 || currentProfile.keepright < 0) {
				errMessage = "Error: Invalid keepleft or keepright.\n";
				System.out.println(errMessage);
				throw new PKCS11Exception(7L); // CKR_ARGUMENTS_BAD
			}
			
			int keepleftPos = 0;
			int keepleftCount = 0;
			while (keepleftCount < currentProfile.keepleft && keepleftPos < originalText.length()) {
				char qChar = originalText.charAt(keepleftPos);
				keepleftPos++;
				boolean charInCharSet = currentProfile.charList.contains(qChar);
				if (charInCharSet) { keepleftCount++; }
			}
			
			int keeprightPos = 0;
			int keeprightCount = 0;
			while (keeprightCount < currentProfile.keepright && keeprightPos< originalText.length()) {
				char qChar = originalText.charAt(originalText.length()-(1 + keeprightPos));
				keeprightPos++;
				boolean charInCharSet = currentProfile.charList.contains(qChar);
				if (charInCharSet) { keeprightCount++; }
			}
			
			StringBuilder filteredTextBuild = new StringBuilder();
			String filteredCipherText = null;
			for (int i = keepleftPos; i < text.length() - keeprightPos; i++) {
				char vaeChar = text.charAt(i);
				boolean charInCharSet = currentProfile.charList.contains(vaeChar);
				if (charInCharSet) { filteredTextBuild.append(vaeChar); }
			}
			filteredCipherText = filteredTextBuild.toString();
			
			char[] charArr = filteredCipherText.toCharArray();
			for (char vaeChar : charArr) {
				String chStr = new String(new char[] {vaeChar});
				byte[] bytez = chStr.getBytes(currentProfile.utfMode);
				bytez = VaeProfile.removeUTFBOM(bytez, 3); //UTF-16 bom removed
				ByteBuffer bf = ByteBuffer.allocate(bytez.length);
				bf.order(bfOrder);
				//handle UTF-32 separately as its 4 byte ints
				if (btUtf == 4 || btUtf == 5) {
					bf.asIntBuffer().put(vaeChar);
				} else if (btUtf == 1 || btUtf == 0) { //utf-8 or ascii
					bf = ByteBuffer.wrap(bytez).order(bfOrder);
				} else {
					bf.asCharBuffer().put(vaeChar);
				}
				bOutPutStream.write(bf.array());
			}
			
			bContent = bOutPutStream.toByteArray();
			
			if ((bContent != null) && (filteredCipherText.length() >= 2)) {
				// Resolves to the byte[] overload, which runs the token decryption.
				bResultContent = decryptFpe(bContent);
				resultText = new String(bResultContent, Charset.forName(currentProfile.utfMode));
			} else if (currentProfile.passthrough) {
				resultText = filteredCipherText; 
			} else {
				errMessage = "Error: Invalid length for filteredCipherText: " + filteredCipherText.length() + ".\n";
				System.out.println(errMessage);
				throw new PKCS11Exception(7L); // CKR_ARGUMENTS_BAD
			}
			
			//Now there may be some skipNonCharset to end up with
			if (originalText.length() > resultText.length()) {
				StringBuilder finalTextBuild = new StringBuilder();
				int cipPos = 0;
				for (int oPos = 0; oPos < originalText.length(); oPos++) {
					char outChar = originalText.charAt(oPos);
					boolean putCharacter = true; 
					if (oPos >= keepleftPos 
							&& oPos < originalText.length() - keeprightPos 
							&& currentProfile.charList.contains(outChar)
							&& cipPos < resultText.length()) {
						finalTextBuild.append(resultText.charAt(cipPos));
						cipPos++;
						putCharacter = false;
					} 
						
					if (putCharacter) {
						finalTextBuild.append(outChar);
					}
				}
				resultText = finalTextBuild.toString();
				System.out.println("Reconstructed Decrypted Text = " + resultText);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException ie) {
			//ignore
		}
		
		return resultText;
	}
	
	/**
	 * Same two-call length query as the byte[] encryptFpe, using C_DecryptInit and C_Decrypt with
	 * the current mechanism and key handle.
	 */
	public byte[] decryptFpe(byte[] data) throws PKCS11Exception {
		byte[] outBuf = null;
		byte[] decryptData = null;
		byte[] encDataout = new byte[0];

		int decDatalength = data.length;

		try {
			_session.p11.C_DecryptInit(_session.sessionHandle, currentProfile.fpeMech, currentProfile.keyID);
			int DecryptedLen = _session.p11.C_Decrypt(_session.sessionHandle, data, 0, decDatalength, encDataout, 0, 0);
			System.out.println("C_Decrypt success. Decrypted data length = " + DecryptedLen);

			decryptData = new byte[DecryptedLen];
			DecryptedLen = _session.p11.C_Decrypt(_session.sessionHandle, data, 0, decDatalength, decryptData, 0, DecryptedLen);
			System.out.println("C_Decrypt 2nd call succeed. Decrypted data length = " + DecryptedLen);

			outBuf = new byte[DecryptedLen];
			System.arraycopy(decryptData, 0, outBuf, 0, DecryptedLen);

		} catch (PKCS11Exception px) {
			px.printStackTrace();
			throw px;
		}

		return outBuf;
	}

}
