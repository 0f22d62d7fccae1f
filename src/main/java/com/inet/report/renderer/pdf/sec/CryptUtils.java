package com.inet.report.renderer.pdf.sec;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontUtils;
import com.inet.report.util.MemoryStream;
import com.inet.viewer.exportdlg.check.PasswordChecker;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptography utility class.
 *Hashing, bytes handling, password and key processing support functions. 
 */
public class CryptUtils {
    
    /**
     * Holds the cached result of the AES-256 probe; it stays null until isStrengthPDFEncryption
     * runs the probe once, then it is always TRUE or FALSE.
     */
    private static Boolean pdfEncryptionType256 = null;
    
    /**
     * Default symbols for padding password bytes.
     */
    static final byte[]  PAD_BYTES = {
        (byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E,
        (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41, 
        (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, 
        (byte) 0xFF, (byte)0xFA, (byte)0x01, (byte)0x08, 
        (byte) 0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, 
        (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80, 
        (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, 
        (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A};
    
    
    /**
     * Generates array of secure random bytes of the given length.
     * @param length the length of the byte array to be generated.
     */
    static byte[] generateStrongRandom(int length) {
    	// Every byte of the array is filled by the generator, so the caller gets exactly length
    	// random bytes; a length of zero gives an empty array and a negative length throws.
    	byte[] b = new byte[length];
        Random random;
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
			random.nextBytes(b);
		} catch (NoSuchAlgorithmException e) {
			BaseUtils.error("Algorithm SHA1PRNG not found");
			// If SHA1PRNG is missing, the platform's default SecureRandom is used, so the method
			// still returns random bytes and does not fail.
			random = new SecureRandom();
			random.nextBytes(b);
		}
		return b;
    }

    /**
     * This uses the platform's default SecureRandom with no named algorithm, so unlike
     * generateStrongRandom it has no fallback path.
     */
    static byte[] generateRandomBytes(int len) {
        byte data[] = new byte[len];
        (new SecureRandom()).nextBytes(data);
        return data;
    }
    
    /**
     * Converts the password to bytes with the given encoding. If no encoding is given or the
     * conversion fails, the default conversion is used.
     * @param password the password
     * @param encoding the encoding, can be null
     * @return the password bytes or null if the password is null or empty
     */
    static byte[] passwordStringToBytesV4(String password,  String encoding) {
    	// The result stays null when the password is null or empty, so callers cannot tell a
    	// missing password from an empty one.
    	byte[] paswordAsBytes = null;
    	if (password != null ) {
        	if ( password.length() !=0 ) {
        		if (encoding != null) {
		        	try {
		        		paswordAsBytes = password.getBytes(encoding);
		        	} catch (Throwable e){
		        		BaseUtils.error("Error during password converting with encoding: "+encoding );
		        	}
        		}
				// This is reached when no encoding was given or the encoding failed, and in both
				// cases the default byte conversion is used.
				if (paswordAsBytes == null ) {
		        	paswordAsBytes = FontUtils.getBytes(password);
				}
    		}                                
        }
    	return paswordAsBytes;
    }       

    /**
     *Prepare user/owner password for encryption process according specification PDF 1.7 Algorithms 2.B, 3.2 and 3.3
     *  - Truncates password data to 32 bytes length  
     *  - Fills up non-filled bytes with default values
     */
    static byte[] getPaddedPasswordBytes(byte[] passwordBytes){
        // The output is always 32 bytes, the length of PAD_BYTES, whatever the input length is.
        byte[] data = new byte[PAD_BYTES.length];
        int dataLength = 0;
        
        if ( passwordBytes != null ){
            // max length 32 bytes
            dataLength = Math.min(32, passwordBytes.length);
            System.arraycopy(passwordBytes, 0, data, 0, dataLength);
        }
        // fill the rest bytes with default
        int remainder = PAD_BYTES.length - dataLength;
        // The padding is always taken from the start of PAD_BYTES. For example, a 5-byte password
        // gets PAD_BYTES[0..26] in slots 5..31.
        if ( remainder > 0 ){
            System.arraycopy(PAD_BYTES, 0, data, dataLength, remainder);
        }
        return data;
    }
    
    /**
     * Convert int to byte array
     * @param x - int
     * @return byte array
     */
    static byte[] intToByteArray(int x){        

        byte[] word = new byte[4];
        // The int is written little-endian, with the low byte first. For example, 0x01020304
        // becomes {04, 03, 02, 01}.
        word[0] = (byte) x;       
        word[1] = (byte) (x >> 8);
        word[2] = (byte) (x >> 16);   
        word[3] = (byte) (x >> 24);
        return word;
    }            
    
    /**
     * Encodes byte array in the hex-string form
     * For example, byte array [16, 17, 18] will be encoded as string "<101112>"
     * @param data2 - byte data for encoding
     * @param len - base amount byte for encoding
     * @return a <code>byte[]</code> value of encoded string
     */
    public static byte[] makeEscapedStringHex(byte[] data2, int len) {
        byte result[] = null;
        if ( data2 != null ){
            MemoryStream out = new MemoryStream();
            out.write('<');
            // len must not be greater than data2.length, or this loop throws; only the first len
            // bytes are written.
            for ( int i=0; i < len; i++){
                out.writeByteAsHexString(data2[i]);
            }
            out.write('>');
            result = out.toByteArray();
            try {
                out.close();
            } catch (Throwable e) {
                // ignored
            }
        }
        return result;
    }
    
    /**
     * This method is used to generate the ID of the document
     * as in the Table 31 of the Adobe® PDF Reference (sixth edition).
     * The ID is the MD5 hash of a text built from the exporter version and the given exporter id.
     * If the hash can not be calculated, random bytes are used.
     * @param exporterId - the number that describes the exporter
     * @return the document ID
     */
    public static byte[] generateDocumentID(long exporterId){
        byte[] buf = null;
        // The text depends only on the fixed value 176 and exporterId, so the same exporterId
        // always gives the same MD5 ID.
        String info = "PDF Export document identifier: " + 176 + ":" + exporterId;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            buf = md.digest(FontUtils.getBytes(info));
        } catch (Throwable e) {
            BaseUtils.encrypt("DocID calculation failed: default will be used");
            // The 16 random bytes match the length of an MD5 digest, so the ID keeps the same size
            // on this path; it is no longer reproducible, though.
            buf = CryptUtils.generateRandomBytes(16);
        }
        return buf;
    }     
    
    /**
     * Computing the encryption key for Object Streams according to "ISO 32000-1:2008, Algorithm 1.A, chapter 7.6.2".
     * Each string or stream in the document is encrypted using a particular <br>
     * encryption key
     * @param userEncryptionKey - the user encryption key
     * @param messageDigest - the MD5 digest to use
     * @param objNum - SPecifies the object number
     * @param genNum - specifies the generation number
     * @param salt - If the encryption algorithm is AES.
     * @return the MD5 UE key for the object data encryption 
     */
    static byte[] computeObjectEncriptionKey(byte[] userEncryptionKey, MessageDigest messageDigest, int objNum, int genNum, boolean salt ){
        byte[] digest = null;
        if ( userEncryptionKey != null) {
            int len = userEncryptionKey.length;
            // retrieve salt array length
            int saltL = 0;
            if ( salt )
                saltL = 4;
            // The key is followed by 3 bytes of object number, 2 bytes of generation number and,
            // when salt is true, 4 more bytes. For example, a 16-byte key with salt gives 16 + 5 +
            // 4 = 25 bytes.
            byte objNumKey[] = new byte[len + 5 + saltL];
            System.arraycopy(userEncryptionKey, 0, objNumKey, 0, len);
            // save the object number in | objectKey+0..2
            objNumKey[len++] = (byte)objNum;
            objNumKey[len++] = (byte)(objNum >> 8);
            objNumKey[len++] = (byte)(objNum >> 16);
            // save the generation number in objectKey+3..4
            objNumKey[len++] = (byte)genNum;
            objNumKey[len++] = (byte)(genNum >> 8);
            if ( salt ) {
                objNumKey[len++] = (byte) 0x73;
                objNumKey[len++] = (byte) 0x41;
                objNumKey[len++] = (byte) 0x6C;
                objNumKey[len++] = (byte) 0x54;
            }
            // The caller must pass a digest that has been reset or is new; any input already fed
            // into it would become part of this hash.
            digest = messageDigest.digest(objNumKey);
            // the key is the output of the hash, but not more than 16 bytes
            if ( digest.length > 16) {
                byte d[] = new byte[16];
                System.arraycopy(digest, 0, d, 0, 16);
                digest = d;
            }
        }
        return digest;
    }

    /**
     * Validate Encryption algorithm and password  
     * @param properties
     * @return String data array for a) encryption type , b) Owner password and c) User password
     */
    public static String[] getEncryptionAlgorithm(Properties properties) {
        String algorithm = null, owenerPassword=null, userPassword=null;
        
        if ( properties != null ){
            owenerPassword = properties.getProperty("opass");
            userPassword = properties.getProperty("upass");
            // check new Encryption
            String encrypt = properties.getProperty("init");

            //Password must not be empty.
            if ( userPassword != null && userPassword.length() == 0 ){
                BaseUtils.error("Invalid user password: length=0");
                userPassword = null; // NO password 
            } 
            if ( owenerPassword != null && owenerPassword.length() == 0 ){
                BaseUtils.error("Invalid owner password: length=0");
                owenerPassword = null; // NO password 
            } 

            // The algorithm is chosen before the passwords are decoded, because prepareString
            // takes the algorithm as an input.
            if ( owenerPassword != null || userPassword != null ) {
                // save encryption type
                if ( CryptUtils.isStrengthPDFEncryption() ) {
                    algorithm = Encrypter.AES256;
                 } else {
                    algorithm = Encrypter.AES128;
                }

                if ( owenerPassword != null ){
                    // The "init" property decides the password format: when it is set,
                    // prepareString decodes the password; otherwise BaseUtils.decrypt does.
                    if ( encrypt != null ) {
                        // decode the owner password   
                        owenerPassword = PasswordChecker.prepareString(owenerPassword, algorithm);
                    } else {// old master password
                        owenerPassword = BaseUtils.decrypt(owenerPassword);
                    }
                }
                // When there is no user password, it takes the owner password after that has been
                // decoded, so the user password is never decoded twice.
                if ( userPassword == null) {
                    userPassword = owenerPassword;
                } else{
                    if ( encrypt != null ){
                        // decode the user password   
                        userPassword = PasswordChecker.prepareString(userPassword, algorithm);
                    } else {// old user password
                        userPassword = BaseUtils.decrypt(userPassword);
                    }
                }
            }
        }
        return new String[]{algorithm, owenerPassword, userPassword};
    }
    
    /**
     * Calculates the PDF document permissions from the given restrictions.  
     * @param isWriteRestrict the write restriction
     * @param isReadRestrict the read restriction
     * @return the permission flags
     */
    public static int checkPermissions(boolean isWriteRestrict, boolean isReadRestrict) {
        boolean saveAsAccess =false, isPrintRestrict =false;
        // The write restriction and the read restriction are each passed to two permission slots.
        // Print restriction and save-as access are always false here.
        return PDFPermissions.getPermissions(isReadRestrict, 
                isWriteRestrict, isReadRestrict, isWriteRestrict, isPrintRestrict, 
                false, saveAsAccess, isPrintRestrict);
    }
    
    /**
     * Check if an AES encryption of strength 256 is possible. 
     * This requires a Java Cryptography Extension (JCE) which allows 256 bit keys.
     */ 
    private static void setAvailableEncryptionAlgorithmTypePDF() {
        // The flag is set to FALSE before the probe, so any exception below leaves it FALSE and
        // the probe is not run again.
        pdfEncryptionType256 = Boolean.FALSE;
        try {
            // any 32 byte key, only used to test if 256 bit keys are accepted
            byte[] key = new byte[32];
            // The input is 16 bytes, one AES block, which NoPadding needs.
            byte[] input = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encrypted = cipher.doFinal(input);
            // an exemption mechanism is required, 256 bit is not usable
            if (encrypted != null && cipher.getExemptionMechanism() != null) {
                return;
            }
            pdfEncryptionType256 = Boolean.TRUE;
        } catch (InvalidKeyException e) {
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
        String type = pdfEncryptionType256.booleanValue() ? "256" : "128";
        BaseUtils.info("PDF encryption with AES-" + type + " is possible");
    }
    
    /**
     * Check if an AES encryption of strength 256 is possible. 
     */
    public synchronized static boolean isStrengthPDFEncryption() {
        if (pdfEncryptionType256 == null) {
            setAvailableEncryptionAlgorithmTypePDF();
        }
        return pdfEncryptionType256;
    }
}
