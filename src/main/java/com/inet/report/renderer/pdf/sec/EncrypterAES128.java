package com.inet.report.renderer.pdf.sec;

import com.inet.report.util.MemoryStream;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 
 * This class provides AES encryption support with 128 bit key strength.
 * The description of the encryption can be found at Adobe Acrobat Supplement 9.x  
 * 3.4 Standard Security Handler, chapter 3.4.1.
 */
public class EncrypterAES128 implements Encrypter {
    
	// user password
    private String userPassword;

    // owner password
    private String ownerPassword;

    // user encryption key
    private byte[] userEncryptionKey;

    // document id
    private byte[] docID;

    // user password bytes padded
    private byte[] paddedUserPasswordBytes;

    // message digest instance
    private MessageDigest messageDigest;
    
    //The encryption dictionary entries
    private EncryptionDict dict;

    /**
     * Holds the object number and generation set by updateKeyParams; encrypt reads them to derive
     * the per-object key.
     */
    private int objNum;
    
    private int rev;
    
    private Date currentDate;
    
    EncrypterAES128(EncryptionDict dict, String ownerPassword, String userPassword, Date currentDate, byte[] docID){
        this.dict = dict;
        this.ownerPassword = ownerPassword;
        this.userPassword = userPassword;
        this.docID = docID;
        this.currentDate = currentDate;
    }
    
    /**
     * Computing the encryption key for Object Streams according to "ISO 32000-1:2008, Algorithm 1.A".
     * Each string or stream in the document is encrypted using a particular <br>
     * encryption key.<b>
     * The string sAlT is appended to the MD5 input as required for AES.
     * 
     * @param objNum - SPecifies the object number
     * @param genNum - specifies the generation number
     * @return the MD5 UE key for the object data encryption 
     */
    private byte[] computeObjectEncryptionKey(int objNum, int genNum ){
        MessageDigest messageDigest = initMD5();
        return CryptUtils.computeObjectEncriptionKey(userEncryptionKey, messageDigest, objNum, genNum, true);
    }
    
    @Override
    public void init() {
    	// encode as in the doc
        paddedUserPasswordBytes = CryptUtils.getPaddedPasswordBytes(CryptUtils.passwordStringToBytesV4(userPassword,  null));
        // add ~ O
        EncrypterARC4 encrypter = new EncrypterARC4(currentDate);
        encrypter.calculateOEntry(dict, encrypter.initMD5(), paddedUserPasswordBytes, ownerPassword);
        // compute the user encryption key
        userEncryptionKey = encrypter.calculateUserEncriptionKey(dict, paddedUserPasswordBytes, initMD5(), docID, true);
        // add ~ U
        encrypter.calculateUEntry(dict, initMD5(), docID, userEncryptionKey);
    }
    
    private MessageDigest initMD5() {
        // A single MD5 instance is shared and reset before each use, so the returned digest must
        // not be in use elsewhere at the same time.
        if (messageDigest == null) {
            try {
            	messageDigest = MessageDigest.getInstance("MD5");
            } catch (Throwable e) {
                throw new RuntimeException("MD5 not available: " + e.getMessage());
            }
        } else 
            messageDigest.reset();
        return messageDigest;
    }
    
    private byte[] encrypt(byte[] data, int len, int objNum, int revision) throws GeneralSecurityException  {
        // A new per-object key is derived for every call, using the salt suffix as AES requires.
        byte[] keyObj = computeObjectEncryptionKey(objNum, revision);
        return encryptAES128(keyObj, data, len);
    }
    
    /**
     * Encrypting the given array of bytes with help of the AES engine.
     * @param key the encryption key for encrypting the final array
     * @param data - the bytes to encrypt
     * @param len - the length of the data array
     * @return the random IV followed by the encrypted data
     * @throws GeneralSecurityException
     */
    private byte[] encryptAES128(byte[] key, byte[] data, int len) throws GeneralSecurityException  {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Each call gets a fresh random 16-byte IV, which goes in front of the ciphertext as the
        // output format requires.
        byte[] iv = CryptUtils.generateRandomBytes(16);
        MemoryStream stream = new MemoryStream();
        stream.write(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, Encrypter.ALGORITHM_NAME), ivSpec);
        // The data is encrypted in full; len is ignored.
        byte[] cipherText = cipher.doFinal(data);
        stream.write(cipherText);
        data = stream.toByteArray();        
        return data;
    }    
 
    /**
     * Writes the encryption dictionary entries to a PDF stream.
     * @see com.inet.report.renderer.pdf.sec.Encrypter#writeDictionary(com.inet.report.util.MemoryStream)
     */
    @Override
    public void writeDictionary(MemoryStream outputStream) {
    	dict.write(outputStream);
    }
    
	/**
	 * Encrypts an array of bytes.
	 * @param raw the bytes to encrypt.
	 * @return the encrypted stream.
	 */
	public MemoryStream encrypt(byte[] raw) {
		try {
			// raw must not be null.
			final byte enc[] = encrypt(raw, raw.length, objNum, rev);
			final MemoryStream ms = new MemoryStream(enc.length);
			ms.write(enc);
			return ms;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("ERROR: " + e.getMessage());
		}
	}
	   
	/**
	 * Sets the object number and the object version of the inderect document object.
	 */
	public void updateKeyParams(int objectNumber, int objectVersion) {
	    this.objNum=objectNumber;
	    this.rev=objectVersion;
	}
    
  
}
