package com.inet.html.utils;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * The class JWebEngineLicense represents a license for using JWebEngine. The
 * class acts as license bundle and as parser for a license key provided as
 * string.
 */
public class JWebEngineLicense {

	/**
	 * PKCS#8 encoded RSA private key used to decrypt license keys.
	 */
	static final byte[] PRIVATE_KEY = { /* PKCS#8 encoded RSA private key placeholder */ };

	/**
	 * License as string
	 */
	private String license = null;

	/**
	 * checksum of the license.
	 */
	private int checksum;

	/**
	 * Timestamp stored in the license.
	 */
	private long timestamp;

	/**
	 * -1=unlimited
	 */
	private int licenseType;

	/**
	 * Major version.
	 */
	private int majorVersion = -1;

	/**
	 * Remaining part of the license in front of the major version.
	 */
	private String licenseE;

	/**
	 * Creates a new object. Lines starting with '#' and empty lines of the
	 * given string are ignored, the rest is decoded as license information.
	 * 
	 * @param licenseKey
	 */
	public JWebEngineLicense(String licenseKey) {
		// Input is split on '\n' only; trim() also strips the '\r' of CRLF line ends, so both
		// line-end styles yield the same key text.
		if (licenseKey != null) {
			final StringBuilder buffer = new StringBuilder();
			String[] licenseA = licenseKey.split("\n");
			for (String aLicenseA : licenseA) {
				final String part = aLicenseA.trim();
				if (part.length() > 0 && !part.startsWith("#")) {
					buffer.append(part);
				}
			}
			// A null key leaves license null, and decodeLicense then throws, so the trial values
			// below are used.
			license = buffer.toString();
		}
		// Any failure while decoding leads to the trial values: bad hex, a failed decryption, too
		// few fields, a non-numeric field or a checksum mismatch. timestamp keeps 0 and
		// majorVersion is -1, so isValid() is false.
		try {
			decodeLicense();
		} catch (Exception e) {
			// invalid or missing license: fall back to a trial license
			checksum = -1;
			licenseType = -1;
			majorVersion = -1;
			licenseE = "Trial License";
		}
	}
    
    /**
     * This method decodes the license key and extracts the license information.
     *
     * The decoded format of the licence is
     * [LicenseE]-[Major Version]-[License Type]-[Timestamp]-[Checksum]
     *
     * Decryption algorithm:
     * - convert the hex key to bytes and decrypt it with the private key
     * - swap the two halves of the result
     * - swap every two chars
     * - decode from hex to get the license information
     *
     * @throws Exception
     */
    private void decodeLicense() throws Exception {

        if (license == null) {
            throw new IllegalArgumentException("License must be set");
        }

        //- get the licence key from the provided license key without '-' chars
        license = license.replace("-", "");

        // The key is rebuilt from PRIVATE_KEY on every decode.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(PRIVATE_KEY));

        //- initialise Cipher
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decodedKey;

        ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
        // Two hex digits per byte. An odd number of digits makes the last substring run past the
        // end and throw, which the constructor turns into a trial license.
        for (int i = 0; i < license.length(); i += 2) {
            byte b = (byte) Integer.parseInt(license.substring(i, i + 2), 16);
            arrayStream.write(b);
        }

		// decrypt the license key
        decodedKey = cipher.doFinal(arrayStream.toByteArray());

        // swap the two halves
        license = new String(decodedKey);
        // Rotates by half the length, e.g. "abcdef" becomes "defabc". For odd lengths the back
        // part is the longer one, e.g. "abcde" becomes "cdeab".
        char[] decodedKeyInvert = new char[license.length()];
        for (int i = 0; i < license.length(); i++) {
            if (i >= (license.length() / 2)) {
                decodedKeyInvert[i - (license.length() / 2)] = license.charAt(i);
            } else {
                decodedKeyInvert[decodedKeyInvert.length - (license.length() / 2) + i] = license.charAt(i);
            }
        }
        // Swaps neighbouring characters, e.g. "defabc" becomes "edafcb". With an odd length the
        // last character stays in place.
        char[] decodedKeySwap = new char[decodedKeyInvert.length];
        for (int i = 0; i < decodedKeySwap.length; i++) {
            if (i % 2 != 0) {
                decodedKeySwap[i] = decodedKeyInvert[i - 1];
                decodedKeySwap[i - 1] = decodedKeyInvert[i];
            } else {
                // set last key value if decodedKeySwap.length is not pair
                if (i == decodedKeySwap.length - 1) {
                    decodedKeySwap[i] = decodedKeyInvert[i];
                }
            }
        }
        String swapped = new String(decodedKeySwap);

        // change schema from hex to ascii
        arrayStream = new ByteArrayOutputStream();
        // swapped has the same length as license, so it is decoded two hex digits per byte like
        // the key above.
        for (int i = 0; i < license.length(); i += 2) {
            byte b = (byte) Integer.parseInt(swapped.substring(i, i + 2), 16);
            arrayStream.write(b);
        }

		// the decrypted message
        String message = arrayStream.toString("UTF8");

        int pos = -1;
        // At least five dash-separated fields are required. Fields are taken from the end, so the
        // leading part may itself contain '-'.
        if (message.split("-").length < 5) {
            throw new IllegalArgumentException("License is invalid");
        }

		// get the checksum
        pos = message.lastIndexOf("-");
        if (pos != -1) {
            // The checksum field itself is not added to the sum.
            checksum = Integer.parseInt(message.substring(pos + 1));
            message = message.substring(0, pos);
        }

		// check sum = sum of the char codes of all other values
        int licenseCheckSum = 0;

		// get the timestamp
        pos = message.lastIndexOf("-");
        if (pos != -1) {
            timestamp = Long.parseLong(message.substring(pos + 1));
            message = message.substring(0, pos);
            // The digits are summed as re-rendered by String.valueOf, so leading zeros in the
            // stored field do not count. Example: fields "A-1-3-5" sum to 65+49+51+53 = 218, so
            // "A-1-3-5-218" passes.
            char[] trc = String.valueOf(timestamp).toCharArray();
            for (char aTrc : trc) licenseCheckSum += aTrc;
        }

		// get the license type
        pos = message.lastIndexOf("-");
        if (pos != -1) {
            String strLicenseType = message.substring(pos + 1);
            // "unlimited" maps to -1, but the checksum still adds the characters of the text
            // "unlimited".
            if ("unlimited".equals(strLicenseType)) {
                licenseType = -1;
            } else {
                licenseType = Integer.parseInt(strLicenseType);
            }
			// add license type ascii code to check sum value
            char[] trc = strLicenseType.toCharArray();
            for (char aTrc : trc) licenseCheckSum += aTrc;
            message = message.substring(0, pos);
        }

		// get the version
        pos = message.lastIndexOf("-");
        if (pos != -1) {
            majorVersion = Integer.parseInt(message.substring(pos + 1));
            message = message.substring(0, pos);
            char[] trc = String.valueOf(majorVersion).toCharArray();
            for (char aTrc : trc) licenseCheckSum += aTrc;
        }

		// the remaining part
        licenseE = message;
        char[] trc = licenseE.toCharArray();
        for (char aTrc : trc) licenseCheckSum += aTrc;

		// compare the computed check sum with the one stored in the license
        if (licenseCheckSum != checksum)
            throw new IllegalArgumentException("Checksum is invalid.");
    }

	/**
	 * The check sum checked during the parsing of the license.
	 * 
	 * @return checksum
	 */
	public int getChecksum() {
		return checksum;
	}

	/**
	 * The type of the license.
	 * 
	 * @return The license type or -1 if unlimited
	 */
	public int getLicenseType() {
		return licenseType;
	}

	/**
	 * The license itself.
	 * 
	 * @return String
	 */
	public String getLicense() {
		// decodeLicense overwrites this field, so after a successful decode it holds the decrypted
		// text, not the key passed to the constructor.
		return license;
	}

	/**
	 * The part of the license in front of the major version.
	 * @return the remaining part of the license, or "Trial License" if the
	 * license could not be decoded.
	 */
	public String getLicenseE() {
		return licenseE;
	}

	/**
	 * The major version of the engine.
	 * 
	 * @return Major version. This could be -1 if license was not set correctly.
	 */
	public int getMajorVersion() {
		return majorVersion;
	}

	/**
	 * The timestamp stored in the license.
	 * 
	 * @return Timestamp.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Checks if the license is valid for this version.
	 * 
	 * @return True if the major version of the license is 1.
	 */
	public boolean isValid() {
		// A trial license has majorVersion -1, so it is never valid.
		return majorVersion == 1;
	}
}
