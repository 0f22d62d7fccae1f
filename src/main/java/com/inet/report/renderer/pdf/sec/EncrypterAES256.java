package com.inet.report.renderer.pdf.sec;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontUtils;
import com.inet.report.util.MemoryStream;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.text.Normalizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides AES encryption support with 256 bit key strength.
 * The description of the encryption can be found at ISO 32000-1:2008, Algorithm 3.2a - Algorithm 3.2.b 
 */
public class EncrypterAES256  implements Encrypter {
    
    // user validation salt, size 8 bytes
    private byte[] userValidationSalt = new byte[8];

    // user key salt, size 8 bytes
    private byte[] userKeySalt = new byte[8];
    
    // owner validation salt, size 8 bytes
    private byte[] ownerValidationSalt = new byte[8];

    // owner key salt, size 8 bytes
    private byte[] ownerKeySalt = new byte[8];
    
    // user password 
    private String userPassword;
    // owner password 
    private String ownerPassword;
    
    // recalculated user password bytes
    private byte[] userPasswordBytes;
    
    // recalculated owner password bytes
    private byte[] ownerPasswordBytes;

    /**
     * key used for file encryption and decryption
     */
    private SecretKeySpec fileEncryptionKey;
    
    // the instance of the encrypting dictionary
    private EncryptionDict encryptDict;
    
    // the current main cipher initialized with the {@link #fileEncryptionKey} instance 
    private Cipher mainCipher;
    
    /**
     * One stream is reused for every call. encrypt returns this same instance, so the next call
     * overwrites what the previous caller was given.
     */
    private MemoryStream stream = new  MemoryStream(); 
    
    /**
     * Instantiate a new AEC encrypting instance. 
     * @param fileEncryptionKey secret encryption key
     * @param encryptDict {@linkplain EncryptionDict} instance which holds encryption related entries
     * @param ownerPassword "owner" password
     * @param userPassword "user" password
     */
    EncrypterAES256(SecretKeySpec fileEncryptionKey, EncryptionDict encryptDict, String ownerPassword, String userPassword){
        this.encryptDict =encryptDict;
        this.ownerPassword=ownerPassword;
        this.userPassword=userPassword;
        this.fileEncryptionKey = fileEncryptionKey;
    }
    
    /**
     * Encrypts the data; the returned stream holds the random IV followed by the encrypted data.
     */
    public MemoryStream encrypt(byte[] data) {
        try {
            byte[] cipherText = getMainCipher().doFinal(data);
            stream.write(cipherText);
        } catch (GeneralSecurityException e) {
            BaseUtils.printStackTrace(e);
            throw new IllegalStateException("Encryption failed: " + e.getMessage()); 
        } 
        return stream;
    }
	
	/**
	 * Sets the object number and the object version of the inderect document object.
	 */
	public void updateKeyParams(int objectNumber, int objectVersion) {
	    // the same file encryption key is used for every object
	}
	
	/**
	 * Generates a new 32 byte file encryption key and the U, UE, O, OE and Perms entries
	 * of the encryption dictionary.
	 * The U and O entries are 48 bytes: 32 bytes hash, 8 bytes validation salt, 8 bytes key salt.
	 */
    public void init() {
    	// generate strength key
    	byte[] bytes = CryptUtils.generateStrongRandom(32);
        // The file key is random, so every init call makes the earlier U, UE, O, OE and Perms
        // entries invalid.
        fileEncryptionKey = new SecretKeySpec(bytes,  Encrypter.ALGORITHM_NAME);
        
        // get user/owner password according pdf 1.7 standard
        userPasswordBytes = getPasswordBytesV5(userPassword );
        ownerPasswordBytes = getPasswordBytesV5(ownerPassword );
        
        // hash + validation salt + key salt, 32 bytes + 8 bytes + 8 bytes
        byte[] uEntry = new byte[48];
        byte[] oEntry = new byte[48];

        //Generate user/owner validation and  key salts as well as user/owner  key entries
        byte[] aesUserEntry = null, aesOwnerEntry = null;
        try {
            // generate aesOwnerEncryptedEntry only after userEntry was processed
            aesUserEntry = generateEncryptionEntriesV5( userPasswordBytes, uEntry, userValidationSalt, userKeySalt, null);
            encryptDict.setUEntry(uEntry);
            encryptDict.setUeEntry(aesUserEntry);
    
            // The owner entry hashes the full 48-byte U entry, so it must be generated after
            // uEntry is filled.
            aesOwnerEntry = generateEncryptionEntriesV5( ownerPasswordBytes, oEntry, ownerValidationSalt, ownerKeySalt, uEntry); 
            encryptDict.setOEntry(oEntry);
            encryptDict.setOeEntry(aesOwnerEntry);
            
            byte[] perms = generatePermissionsArrayV5();
            encryptDict.setPermissions(perms);
        } catch (GeneralSecurityException e) {
            // If generation fails, the error is only logged, and the dictionary may be left
            // without some of its entries.
            BaseUtils.error("Can not initialize user entry: " + e.getMessage() );
        }  
    }

    /**
     * 1-5.Generate 8 bytes validation salt and 8 bytes key salt.
     * 6.SHA-256 hash of password, validation salt and the optional U entry; store it with both salts into the output array.
     * 7-8.SHA-256 hash of password, key salt and the optional U entry.
     * 9.AES-256 encryption (CBC, zero IV, no padding) of the file encryption key with this hash as key.
     * 10.Return the encrypted file encryption key.
     */
    private byte[] generateEncryptionEntriesV5(byte[] passwordBytes, byte[] outputArray, byte[] validationSalt, 
            byte[] keySalt, byte[] uValidationString) throws GeneralSecurityException{
        byte[] intermediateKey = null;
        //generate validation + key salt
        byte[] b =  CryptUtils.generateStrongRandom(16);//8*2;
        // The 16 random bytes are split in two: the first 8 are the validation salt and the last 8
        // are the key salt.
        System.arraycopy(b, 0, validationSalt, 0, 8);
        System.arraycopy(b, 8, keySalt, 0, 8);
        
        Cipher cipher;
        
        MessageDigest messageDigest= MessageDigest.getInstance("SHA-256") ;
        //validate salt
        if (passwordBytes != null) {
            messageDigest.update(passwordBytes);
        }
        messageDigest.update(validationSalt);
        
        if ( uValidationString != null){
        	messageDigest.update(uValidationString);
        }
        b = messageDigest.digest();
        // Layout: bytes 0-31 hold the hash, 32-39 the validation salt, and 40-47 the key salt.
        System.arraycopy(b,0, outputArray, 0, 32);
        System.arraycopy(validationSalt,0, outputArray, 32, 8);
        System.arraycopy(keySalt, 0, outputArray, 40, 8);

        //key salt 
        if (passwordBytes != null)
        	messageDigest.update(passwordBytes);
        messageDigest.update(keySalt);
        
        if (uValidationString != null)
        	messageDigest.update(uValidationString);
        intermediateKey = messageDigest.digest();
        
        cipher = Cipher.getInstance("AES/CBC/NOPADDING");
        
        // A zero IV is used; with NoPadding the 32-byte key encrypts to exactly 32 bytes.
        byte[] iv = new byte[16];
        IvParameterSpec ivp = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(intermediateKey, Encrypter.ALGORITHM_NAME);
        
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivp);
        } catch (InvalidAlgorithmParameterException e) {
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        }
        
        byte[] bufData = fileEncryptionKey.getEncoded();
        intermediateKey = cipher.doFinal(bufData);
        return intermediateKey;
    }

    /**
     * ISO 32000-1:2008, Algorithm 3.2b
     * Generate the 16-byte permissions field from the P integer
     * 5.Encrypt P with AES/ECB encryption mode and key as the file encryption key.
     */
    private byte[] generatePermissionsArrayV5() throws GeneralSecurityException {
        byte[] bytes = new byte[16];
        int perms = encryptDict.getPermFlag();
        //number 32 bit, conjugation rule "little endian",  is stored in a byte array of 4 bytes
        //"little-endian": the low-order byte of the number is at the beginning of the array, and the high-order byte is stored at the end of the array
        int byteNum = 0;
        for (int i=0; i<4; i++) {
            // P is stored little-endian in bytes 0 to 3.
            bytes[byteNum] = (byte) ((perms >> (8 * i))&0xFF);    
            byteNum++;
        }
        // bytes 4 to 7 are 0xFF
        for (int i=byteNum; i<8; i++) {
            bytes[i] = (byte)0xFF;
        }
        byteNum = 8;
        boolean encryptMetaData = encryptDict.isEncryptMetaData();
        // Generate byte T/F
        bytes[byteNum++] = (byte) (encryptMetaData ? 0x54 : 0x46);
        // generate a byte "adb" 
        bytes[byteNum++] = (byte) 0x61;
        bytes[byteNum++] = (byte) 0x64;
        bytes[byteNum++] = (byte) 0x62;
        // fill the remaining 4 bytes
        for (int i=byteNum; i<16; i++) {
            bytes[i] = (byte)0x6E;// n
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/NOPADDING");
        cipher.init(Cipher.ENCRYPT_MODE, fileEncryptionKey);
        return cipher.doFinal(bytes);
    }    
   
    
    
    
    /**
     * Converts the password to Unicode NFKC normalized form and to UTF-8 bytes and truncates them to 127 bytes if necessary. 
     * The algorithm then uses the result for the validation and key salt processing. 
     * See ISO 32000-1:2008, 7.6.4.3 Encryption Key Algorithms
     */
    private byte[] getPasswordBytesV5(String password){
        byte[] passByteData = null;
        if ( password != null ){
            //Convert the password string to Unicode normal form NFKC  
            password = Normalizer.normalize( password, Normalizer.Form.NFKC );
            try {
                passByteData = password.getBytes("UTF-8");
            } catch (Exception e) {
                BaseUtils.printStackTrace(e);
                passByteData = FontUtils.getBytes(password);
            }
            //The first 127 bytes of the password are used as the password for the V5 algorithms
            if ( passByteData.length > 127){
                final byte data[] =  new byte[127]; 
                System.arraycopy(passByteData, 0, data, 0, data.length);
                passByteData=data;
            }
        }
        return passByteData;
    }
    
    /**
     * Return the Cipher initialized with a new random IV; the IV is written to the start of the stream.
     */
    private Cipher getMainCipher() throws GeneralSecurityException{
        if ( mainCipher == null) {
            mainCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        // Each call resets the shared stream and writes a new IV first, so the ciphertext that
        // follows is always preceded by its own IV.
        byte[] iv = CryptUtils.generateStrongRandom(16);
        stream.reset(); 
        stream.write(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        mainCipher.init(Cipher.ENCRYPT_MODE, fileEncryptionKey, ivSpec);
        return mainCipher;
    }

    @Override
    public void writeDictionary(MemoryStream outputStream) {
        encryptDict.write(outputStream);
    }

}
