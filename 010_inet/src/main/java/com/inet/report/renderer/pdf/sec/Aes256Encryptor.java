/*
 * Encrypts PDF object data with AES-256 under one random 32-byte file key and fills the encryption
 * dictionary's U, UE, O, OE and Perms entries, which let a reader recover that key from a
 * password. init has to run before encrypt. It creates the file key, then the user entries, then
 * the owner entries (which hash the user validation value), then the Perms block. encrypt reuses
 * one cipher and one shared buffer, so each result is a fresh 16-byte IV followed by the CBC
 * ciphertext.
 */
package com.inet.report.renderer.pdf.sec;

import com.inet.report.BaseUtils;
import com.inet.font.FontUtils;
import com.inet.shared.utils.MemoryStream;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.text.Normalizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Aes256Encryptor implements Encryptor {

    private SecretKeySpec fileKey;
    private EncryptionDictionary dictionary;
    private Cipher cipher;
    /**
     * Each of the four 8-byte salts is overwritten in place by computeValidationEntry and copied
     * into the matching 48-byte U or O entry.
     */
    private byte[] userValidationSalt = new byte[8];
    private byte[] userKeySalt = new byte[8];
    private byte[] ownerValidationSalt = new byte[8];
    private byte[] ownerKeySalt = new byte[8];
    private String userPassword;
    private String ownerPassword;
    private byte[] userPasswordBytes;
    private byte[] ownerPasswordBytes;
    /**
     * Shared output stream: every encrypt call resets it, so a returned stream holds its data only
     * until the next call.
     */
    private MemoryStream buffer;

    Aes256Encryptor( SecretKeySpec fileKey, EncryptionDictionary dictionary, String ownerPassword, String userPassword ){
        buffer = new MemoryStream();
        this.dictionary = dictionary;
        this.ownerPassword = ownerPassword;
        this.userPassword = userPassword;
        this.fileKey = fileKey;
    }

    @Override
    public MemoryStream encrypt( byte[] data ) {
        try {
            // PKCS5 padding always adds 1 to 16 bytes, e.g. 20 plain bytes give 32 cipher bytes,
            // so the buffer ends up with 48 bytes after the IV.
            byte[] aes256encoded = getCipher().doFinal( data );
            buffer.write( aes256encoded );
        } catch ( GeneralSecurityException ex ) {
            BaseUtils.printStackTrace( ex );
            throw new IllegalStateException("Encryption failed: " + ex.getMessage());
        }
        return buffer;
    }

    @Override
    public void init() {
        // create a new random file key
        byte[] fileId = PdfEncryptionUtils.secureRandomBytes( 32 );
        // Replaces any key given to the constructor; U, UE, O, OE and Perms all depend on this
        // key, so it is set first.
        fileKey = new SecretKeySpec( fileId, "AES" );

        // file key complete

        // create user password:

        userPasswordBytes = toPasswordBytes( userPassword );
        ownerPasswordBytes = toPasswordBytes( ownerPassword );

        byte[] validation = new byte[48];
        byte[] encKeyValidation = new byte[48];
        byte[] permsKey = null;
        byte[] uv = null;
        // try calculation the user validation salt, the key salt and both encryption keys
        try {
            //Compute U, userValidation(validationSalt, (empty password) NULL), userKeySalt
            uv = computeValidationEntry( userPasswordBytes, validation, userValidationSalt, userKeySalt, null );
            dictionary.setUserKey( validation );
            //Compute UE, userEncryptionKey(intermediateUserKey, encryptionKey, userKeySalt, NULL)
            dictionary.setUserEncryptionKey( uv );

            //Compute O, ownerValidation(validationSalt, ownerPassword, U)
            uv = computeValidationEntry( ownerPasswordBytes, encKeyValidation, ownerValidationSalt, ownerKeySalt, validation );
            // The owner hashes take the full 48-byte user entry as extra data, so the user entry
            // must be computed before this step.
            dictionary.setOwnerKey( encKeyValidation );

            //Compute OE, ownerEncryptionKey(intermediateUserKey, encryptionKey, ownerKeySalt, U)
            dictionary.setOwnerEncryptionKey( uv );

            //Compute Perms, encryptedPerms(fileKey, permsDict)
            permsKey = computePermsEntry();
            dictionary.setPerms( permsKey );

        } catch ( GeneralSecurityException ex ) {
            // A failure is only logged: entries already set on the dictionary stay, and later ones
            // are left unset.
            BaseUtils.error( "Can not initialize user entry: " + ex.getMessage() );
        }
    }

    /**
     * Fills base with SHA-256(pwd, validationSalt, udata) followed by both salts (48 bytes), then
     * returns the file key AES-encrypted under SHA-256(pwd, keySalt, udata); a null pwd or udata
     * is simply left out of both hashes.
     */
    private byte[] computeValidationEntry( byte[] pwd, byte[] base, byte[] validationSalt, byte[] keySalt, byte[] udata )
            throws GeneralSecurityException {
        byte[] hash = null;
        // Sixteen random bytes are split into the 8-byte validation salt and the 8-byte key salt.
        byte[] salt = PdfEncryptionUtils.secureRandomBytes( 16 );
        System.arraycopy( salt, 0, validationSalt, 0, 8 );
        System.arraycopy( salt, 8, keySalt, 0, 8 );

        MessageDigest md = MessageDigest.getInstance( "SHA-256" );
        if( pwd != null ) {
            md.update( pwd );
        }
        md.update( validationSalt );
        if( udata != null ) {
            md.update( udata );
        }
        hash = md.digest();
        System.arraycopy( hash, 0, base, 0, 32 );
        System.arraycopy( validationSalt, 0, base, 32, 8 );
        System.arraycopy( keySalt, 0, base, 40, 8 );

        // digest() reset the digest, so this second hash starts fresh with the key salt instead of
        // the validation salt.
        if( pwd != null ) {
            md.update( pwd );
        }
        md.update( keySalt );
        if( udata != null ) {
            md.update( udata );
        }
        byte[] key = md.digest();

        // The 32-byte file key is exactly two AES blocks, so no padding is needed and the result
        // is 32 bytes; the IV is all zeros.
        Cipher ac = Cipher.getInstance( "AES/CBC/NOPADDING" );
        byte[] iv = new byte[16];
        IvParameterSpec ivp = new IvParameterSpec( iv );
        SecretKeySpec skey = new SecretKeySpec( key, "AES" );
        try {
            ac.init( Cipher.ENCRYPT_MODE, skey, ivp );
        } catch ( InvalidAlgorithmParameterException ex ) {
            // Retries without an explicit IV spec if the provider rejects the parameter.
            ac.init( Cipher.ENCRYPT_MODE, skey );
        }

        byte[] data = fileKey.getEncoded();
        return ac.doFinal( data );
    }

    /**
     * Builds one 16-byte block: permissions low byte first, four 0xff bytes, T or F for metadata
     * encryption, "adb", then four 'n'; e.g. permissions 0x0F3C start with 3C 0F 00 00.
     */
    private byte[] computePermsEntry() throws GeneralSecurityException {
        int i;
        byte[] perms = new byte[16];
        int p = dictionary.getPermissions();
        for( i = 0; i < 4; i++ ) {
            perms[i] = (byte) ((p >> (8 * i)) & 0xff);
        }
        for( ; i < 8; i++ )  {
            perms[i] = (byte) 0xff;
        }
        perms[i++] = (byte) (dictionary.isEncryptMetadata() ? 'T' : 'F');
        perms[i++] = 'a';
        perms[i++] = 'd';
        perms[i++] = 'b';
        for( ; i < 16; i++ ) {
            perms[i] = (byte) 'n';
        }

        Cipher ac = Cipher.getInstance( "AES/ECB/NOPADDING" );
        ac.init( Cipher.ENCRYPT_MODE, fileKey );
        ac.init( Cipher.ENCRYPT_MODE, fileKey );
        return ac.doFinal( perms );
    }

    /**
     * NFKC-normalizes and UTF-8-encodes the password, keeping at most 127 bytes (a 130-byte result
     * keeps its first 127); null stays null.
     */
    private byte[] toPasswordBytes( String pwd ) {
        byte[] passwordBytes = null;
        if( pwd != null ) {
            pwd = Normalizer.normalize( pwd, Normalizer.Form.NFKC );
            try {
                passwordBytes = pwd.getBytes( "UTF-8" );
            } catch ( Exception consumed ) {
                BaseUtils.printStackTrace( consumed );
                passwordBytes = FontUtils.getBytes( pwd );
            }
            if (passwordBytes.length > 127) {
                byte[] tmp = new byte[127];
                System.arraycopy( passwordBytes, 0, tmp, 0, tmp.length );
                passwordBytes = tmp;
            }
        }
        return passwordBytes;
    }

    /**
     * Every object is encrypted with the file key directly, so object numbers play no part here.
     */
    @Override
    public void setObjectIds( int objId, int objGen ) {}

    /**
     * Creates the cipher once but re-inits it with a new random IV on every call, after resetting
     * the buffer and writing that IV at its start.
     */
    private Cipher getCipher() throws GeneralSecurityException {
        if( cipher == null ) {
            //create new cipher on first use
            cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
        }
        /*
         * Generates a random IV for this encryption session.
         * The IV is written to the start of the buffer.
         */
        byte[] iv = PdfEncryptionUtils.secureRandomBytes( 16 );

        buffer.reset();
        buffer.write( iv );

        IvParameterSpec ivps = new IvParameterSpec( iv );

        cipher.init( Cipher.ENCRYPT_MODE, fileKey, ivps );
        return cipher;
    }

    @Override
    public void writeTo( MemoryStream stream ) {
        dictionary.writeDictionary( stream );
    }

}
