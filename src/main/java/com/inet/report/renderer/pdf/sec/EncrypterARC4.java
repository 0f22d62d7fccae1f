package com.inet.report.renderer.pdf.sec;

import com.inet.report.util.MemoryStream;

import java.security.MessageDigest;
import java.util.Date;

/**
 * This class encrypts the stream content of the pdf document with the ARC4
 * algorithm.
 */
public class EncrypterARC4 implements Encrypter {

    /**
     * Mask for byte to unsigned byte cast.
     */
    private static final int UNSIGNED_BYTE_MASK = 0xFF;

    /**
     * Size of the ARC4 state array.
     */
    private static final int STATE_SIZE = 256;

    private final String userPassword;

    private final String ownerPassword;

    // state variables for ARC4 algorithm
    private byte[] state = new byte[STATE_SIZE];

    private int x;

    private int y;

    private final EncryptionDict dict;

    private int objNum;

    private int rev;

    private byte[] usrEncryptKey;

    private final byte[] docID;

    private byte[] usrPad;

    private MessageDigest md5;

    EncrypterARC4( final EncryptionDict dict, final String ownerPassword, final String userPassword, final Date currentDate, final byte[] docId )
    {
        this.dict = dict;
        this.ownerPassword = ownerPassword;
        this.userPassword = userPassword;
        docID = docId;
    }

    EncrypterARC4( final Date currentDate )
    {
        this(null, null, null, currentDate, null);
    }

    @Override
    public void init() {
        usrPad = CryptUtils.getPaddedPasswordBytes(CryptUtils.passwordStringToBytesV4(userPassword, null));
        calculateOEntry(dict, initMD5(), usrPad, ownerPassword);
        usrEncryptKey = calculateUserEncriptionKey(dict, usrPad, initMD5(), docID, false);
        calculateUEntry(dict, initMD5(), docID, usrEncryptKey);
    }

    /**
     * Calculates the O-Entry of the encryption dictionary.
     * @param dict the encryption dictionary.
     * @param md5 MD5 digest
     * @param userPadSaved the padded user password.
     * @param ownerPassword the owner password.
     */
    void calculateOEntry( final EncryptionDict dict, final MessageDigest md5, final byte[] userPadSaved, final String ownerPassword )
    {
        byte[] encryptedUserPassword = userPadSaved;
        byte[] ownerPadBytes = null;
        if( ownerPassword == null )
        {
            // no owner password given: use an unpredictable random one
            ownerPadBytes = CryptUtils.generateStrongRandom(8);
        }
        else
        {
            ownerPadBytes = CryptUtils.passwordStringToBytesV4(ownerPassword, null);
        }
        byte[] digest = md5.digest(CryptUtils.getPaddedPasswordBytes(ownerPadBytes));
        md5.reset();

        for( int i = 0; i < DIGEST_ITERATION_COUNT; i++ )
        {
            digest = md5.digest(digest);
        }

        final byte[] rc4Key = new byte[KEY_LENGTH];
        System.arraycopy(digest, 0, rc4Key, 0, KEY_LENGTH);

        final byte[] oEntry = new byte[encryptedUserPassword.length];
        System.arraycopy(encryptedUserPassword, 0, oEntry, 0, encryptedUserPassword.length);
        final byte[] rc4KeyVar = new byte[KEY_LENGTH];
        for( int i = 0; i < ITERATION_COUNT; i++ )
        {
            for( int j = 0; j < rc4KeyVar.length; j++ )
            {
                rc4KeyVar[j] = (byte) (rc4Key[j] ^ i);
            }
            initKey(rc4KeyVar);
            encrypt(oEntry, ENTRY_LENGTH);
        }
        dict.setOEntry(oEntry);
    }

    // compute the user encryption key.
    byte[] calculateUserEncriptionKey( final EncryptionDict dict, final byte[] userPadSaved, final MessageDigest md5,
                                       final byte[] docId, final boolean encryptAttributeSet )
    {
        byte[] userEncryptionKey = new byte[KEY_LENGTH];
        md5.update(userPadSaved);
        md5.update(dict.getOEntry());
        md5.update(CryptUtils.intToByteArray(dict.getPermFlag()));
        if( docId != null )
        {
            md5.update(docId);
        }
        if( encryptAttributeSet && !ENCRYPT_METADATA )
        {
            md5.update(CryptUtils.intToByteArray(-1));
        }
        byte[] digest = md5.digest();
        for( int i = 0; i < DIGEST_ITERATION_COUNT; i++ )
        {
            digest = md5.digest(digest);
        }
        System.arraycopy(digest, 0, userEncryptionKey, 0, userEncryptionKey.length);
        return userEncryptionKey;
    }

    /**
     * Calculate the U-Entry of an encryption dictionary.
     * @param dict the encryption dictionary.
     * @param md5 message digest
     * @param docId id
     * @param userEncryptionKey user encryption key
     */
    void calculateUEntry( final EncryptionDict dict, final MessageDigest md5, final byte[] docId,
                          final byte[] userEncryptionKey )
    {
        md5.reset();
        md5.update(CryptUtils.PAD_BYTES);
        byte[] paddedKeyBytes = md5.digest(docId);
        byte[] uEntry = new byte[ENTRY_LENGTH]; // 16+16 padding
        System.arraycopy(paddedKeyBytes, 0, uEntry, 0, KEY_LENGTH);
        for( int i = KEY_LENGTH; i < uEntry.length; i++ )
        {
            uEntry[i] = 0;
        }
        byte[] rc4KeyVar = new byte[KEY_LENGTH];
        for( int i = 0; i < ITERATION_COUNT; i++ )
        {
            for( int j = 0; j < userEncryptionKey.length; j++ )
            {
                rc4KeyVar[j] = (byte) (userEncryptionKey[j] ^ i);
            }
            initKey(rc4KeyVar);
            encrypt(uEntry, KEY_LENGTH);
        }
        dict.setUEntry(uEntry);
    }

    /**
     * Build key for encrypting an object.
     * @param obj the object number
     * @param gen the generation of the object
     * @return the object encryption key
     */
    private byte[] computeObjectEncriptionKey( final int obj, final int gen )
    {
        return CryptUtils.computeObjectEncriptionKey(usrEncryptKey, initMD5(), obj, gen, false);
    }

    MessageDigest initMD5() {
        if( this.md5 == null )
        {
            try
            {
                this.md5 = MessageDigest.getInstance("MD5");
            }
            catch( Throwable e )
            {
                throw new RuntimeException("MD5 not available: " + e.getMessage());
            }
        }
        else
        {
            this.md5.reset();
        }
        return md5;
    }

    /**
     * Encrypt entity by MD5 with ARC4 algorithm.
     * @param data byte array with the data to be encrypted
     * @param length the number of bytes to be encrypted.
     * @param obj the object number
     * @param gen the generation of the object
     * @return encrypted data
     */
    byte[] encrypt( final byte[] data, final int length, final int obj, final int gen )
    {
        final byte[] objKey = computeObjectEncriptionKey(obj, gen);
        initKey(objKey);
        return encrypt(data, length);
    }

    /**
     * Initializes ARC4 state; key or obj key.
     * @param key key
     */
    void initKey( final byte[] key ) {
        int i1 = 0;
        int i2 = 0;
        for( int i = 0; i < STATE_SIZE; i++ )
        {
            state[i] = (byte) i;
        }
        x = 0;
        y = 0;
        for( int i = 0; i < STATE_SIZE; i++ )
        {
            i2 = ((key[i1] & UNSIGNED_BYTE_MASK) + (state[i] & UNSIGNED_BYTE_MASK) + i2)
                 & UNSIGNED_BYTE_MASK;
            final byte temp = state[i];
            state[i] = state[i2];
            state[i2] = temp;
            i1 = (i1 + 1) % key.length;
        }
    }

    /**
     * Encrypt data by arc4.
     * @param data data
     * @param length length
     * @return encrypted data
     */
    byte[] encrypt( final byte[] data, final int length ) {

        byte[] out = data;
        for( int i = 0; i < length; i++ )
        {
            x = (x + 1) & UNSIGNED_BYTE_MASK;
            y = ((state[x] & UNSIGNED_BYTE_MASK) + y) & UNSIGNED_BYTE_MASK;
            final byte tmp = state[x];
            state[x] = state[y];
            state[y] = tmp;
            final byte xorIdx = (byte) (((state[x] & UNSIGNED_BYTE_MASK) + (state[y] & UNSIGNED_BYTE_MASK)) & UNSIGNED_BYTE_MASK);
            out[i] = (byte) (data[i] ^ state[(xorIdx & UNSIGNED_BYTE_MASK)]);
        }
        return out;
    }

    @Override
    public MemoryStream encrypt( final byte[] data ) {
        byte[] out = encrypt(data, data.length, objNum, rev);
        MemoryStream outStream = new MemoryStream(out.length);
        outStream.write(out);
        return outStream;
    }

    @Override
    public void updateKeyParams( final int obj, final int rev )
    {
        this.objNum = obj;
        this.rev = rev;
    }

    @Override
    public void writeDictionary( final MemoryStream stream )
    {
        dict.write(stream);
    }

    private static final boolean USE_USER_PASSWORD_INSTEAD_OF_OWNER_IF_NULL = false;

    private static final boolean ENCRYPT_METADATA = true;

    /**
     * The key length.
     */
    private static final int KEY_LENGTH = 16;

    /**
     * The iteration count number.
     */
    private static final int ITERATION_COUNT = 20;


    /**
     * The count number.
     */
    private static final int DIGEST_ITERATION_COUNT = 50;

    /**
     * The Length of the entry.
     */
    private static final int ENTRY_LENGTH = 32;
}
