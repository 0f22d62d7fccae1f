package com.inet.report.renderer.pdf.sec;

import com.inet.shared.utils.MemoryStream;

import java.security.MessageDigest;
import java.util.Date;

public class Rc4Encryptor implements Encryptor {

    private final String userPassword;
    private final String ownerPassword;
    private final Date creationDate;
    private byte[] encryptionKey;
    private final byte[] documentId;
    private byte[] paddedUserPassword;
    private MessageDigest md5Digest;
    private byte[] rc4State = new byte[256];
    private int x;
    private int y;
    private final EncryptionDictionary dictionary;
    private int objectNumber;
    private int generation;

    Rc4Encryptor( EncryptionDictionary dictionary, String ownerPassword, String userPassword, Date creationDate, byte[] documentId ) {
        super();
        this.dictionary = dictionary;
        this.ownerPassword = ownerPassword;
        this.userPassword = userPassword;
        this.creationDate = creationDate;
        this.documentId = documentId;
    }

    Rc4Encryptor( Date creationDate ) {
        this( null, null, null, creationDate, null );    //all information needed to encrypt file will be added later
    }

    @Override
    public void init() {
        //paddedUserPassword
        paddedUserPassword = PdfEncryptionUtils.padPassword( PdfEncryptionUtils.passwordToBytes( userPassword, null ) );
        //owner_entry
        computeOwnerEntry( dictionary, getMd5Digest(), paddedUserPassword, ownerPassword );
        //encryption_key
        encryptionKey = computeFileKey( dictionary, paddedUserPassword, getMd5Digest(), documentId, false );
        //user_entry
        computeUserEntry( dictionary, getMd5Digest(), documentId, encryptionKey );
    }

    /**
     * Computes the "/O" entry of the encryption dictionary
     *
     * @param dict The PdfEncryption dictionary
     * @param md5 Digest
     * @param paddedUserPassword The padded user password
     * @param ownerPassword The owner password
     */
    void computeOwnerEntry( EncryptionDictionary dict, MessageDigest md5, byte[] paddedUserPassword, String ownerPassword ) {
        byte[] ownerPasswordBytes = null;
        if( ownerPassword == null ) {
            // without an owner password a random one is used
            ownerPasswordBytes = PdfEncryptionUtils.secureRandomBytes( 8 );
        } else {
            ownerPasswordBytes = PdfEncryptionUtils.passwordToBytes( ownerPassword, null );
        }
        byte[] digest = md5.digest( PdfEncryptionUtils.padPassword( ownerPasswordBytes ) );
        md5.reset();
        for( int i = 0; i < 50; i++ ) {
            digest = md5.digest( digest );
        }

        byte[] ownerKey = new byte[16];
        System.arraycopy( digest, 0, ownerKey, 0, 16 );
        byte[] out = new byte[paddedUserPassword.length];
        System.arraycopy( paddedUserPassword, 0, out, 0, paddedUserPassword.length );
        byte[] ownerArray = new byte[16];
        for( int i = 0; i < 20; i++ ) {
            for( int j = 0; j < ownerKey.length; j++ ) {
                ownerArray[j] = (byte) (ownerKey[j] ^ i);
            }
            rc4KeySchedule( ownerArray );
            rc4Crypt( out, 32 );
        }
        dict.setOwnerKey( out );
    }

    /**
     * Computes the "/U" entry of the encryption dictionary
     *
     * @param dict The PdfEncryption dictionary
     * @param md5 Digest
     * @param documentID ID of the document
     * @param encryptionKey The document encryption key
     */
    void computeUserEntry( EncryptionDictionary dict, MessageDigest md5, byte[] documentID, byte[] encryptionKey ) {
        md5.reset();
        md5.update( PdfEncryptionUtils.passwordPadding );
        byte[] digest = md5.digest( documentID );
        byte[] path = new byte[32];
        System.arraycopy( digest, 0, path, 0, 16 );
        for( int i = 16; i < path.length; i++ ) {
            path[i] = 0;
        }
        byte[] arrayUser = new byte[16];
        for( int i = 0; i < 20; i++ ) {
            for( int j = 0; j < encryptionKey.length; j++ ) {
                arrayUser[j] = (byte) (encryptionKey[j] ^ i);
            }
            rc4KeySchedule( arrayUser );
            rc4Crypt( path, 16 );
        }
        dict.setUserKey( path );
    }

    /**
     * Computes the encryption file key
     *
     * @param dict The PdfEncryption dictionary
     * @param paddedUserPassword The padded user password
     * @param md5 Digest
     * @param documentId ID of the document
     * @param aes indicates if AES is used
     * @return The document encryption key
     */
    byte[] computeFileKey( EncryptionDictionary dict, byte[] paddedUserPassword, MessageDigest md5, byte[] documentId, boolean aes ) {
        byte[] keyFileKey = new byte[16];
        md5.update( paddedUserPassword );
        byte[] ownerKeyByte = dict.getOwnerKey();
        md5.update( ownerKeyByte );

        byte[] permissionsIntArray = PdfEncryptionUtils.intToByteArray( dict.getPermissions() );
        md5.update( permissionsIntArray );

        if( documentId != null ) {
            md5.update( documentId );
        }
        // metadata is always encrypted, so this branch is never taken
        if( aes && 1 == 0 ) {
            md5.update( PdfEncryptionUtils.intToByteArray( -1 ) );
        }
        byte[] digest = md5.digest();
        for( int i = 0; i < 50; i++ ) {
            digest = md5.digest( digest );
        }
        System.arraycopy( digest, 0, keyFileKey, 0, keyFileKey.length );
        return keyFileKey;
    }

    /**
     * Computes the key used to encrypt the contents of a given object or stream
     *
     * @param objNumber The number of the object
     * @param objGeneration The generation of the ojbect
     * @return The key
     */
    private byte[] computeObjectKey( int objNumber, int objGeneration )
    {
        MessageDigest md5 = getMd5Digest();
        return ( PdfEncryptionUtils.computeObjectKey( encryptionKey, md5, objNumber, objGeneration, false ) );
    }

    MessageDigest getMd5Digest() {
        if(md5Digest == null ) {
            try{
                md5Digest = MessageDigest.getInstance("MD5");
            } catch(Throwable t) {
                throw new RuntimeException("MD5 not available: " + t.getMessage());
            }
        } else {
            md5Digest.reset();
        }
        return md5Digest;
    }

    /**
     * Encrypts the input using RC4
     *
     * @param objectNumber The current object number
     * @param objectGeneration The current object generation
     * @param data The input data array
     * @param length The number of bytes to encrypt
     * @return The encrypted data
     */
    byte[] encryptData( byte[] data, int length, int objectNumber, int objectGeneration )
    {
        byte[] key = computeObjectKey( objectNumber, objectGeneration );
        rc4KeySchedule( key );
        return rc4Crypt( data, length );
    }

    /**
     * Performs the RC4 key schedule
     * @param key The key used for the schedule
     */
    void rc4KeySchedule( byte[] key )
    {
        int kpos = 0; //keeps track of the current position in the key
        int b = 0; //holds the swap index

        //Initialize state
        for( int i = 0; i < 256; i++ ) {
            rc4State[i] = (byte) i;
        }

        x = 0;
        y = 0;
        //Key expansion
        for( int i = 0; i < 256; i++ ) {
            b = key[kpos] + rc4State[i] + b & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[b];
            rc4State[b] = tmp;
            kpos = (kpos + 1) % (key.length);
        }
    }

    /**
     * Performs actual the data encryption using RC4
     *
     * @param data The data array
     * @param length The number of bytes to encrypt
     * @return The encrypted data
     */
    byte[] rc4Crypt( byte[] data, int length ) {

        byte[] tempArray = data;

        for( int i = 0; i < length; i++ ) {
            x = x + 1 & 0xFF;
            y = rc4State[x] + y & 0xFF;
            byte tmp = rc4State[x];
            rc4State[x] = rc4State[y];
            rc4State[y] = tmp;
            tempArray[i] = (byte) (data[i] ^ rc4State[rc4State[x] + rc4State[y] & 0xFF]);
        }

        return tempArray;
    }

    @Override
    public MemoryStream encrypt( byte[] data ) {
        byte[] rc4encoded = encryptData( data, data.length, objectNumber, generation );
        MemoryStream mbuf = new MemoryStream(rc4encoded.length );
        mbuf.write( rc4encoded );
        return mbuf;
    }

    @Override
    public void setObjectIds( int objId, int objGen ) {
        this.objectNumber = objId;
        this.generation = objGen;
    }

    @Override
    public void writeTo( MemoryStream mainStream ) {
        dictionary.writeDictionary( mainStream );
    }

}
