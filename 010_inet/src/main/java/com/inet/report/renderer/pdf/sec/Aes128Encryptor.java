package com.inet.report.renderer.pdf.sec;

import com.inet.shared.utils.MemoryStream;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Aes128Encryptor implements Encryptor{

    private String userPassword;
    private String ownerPassword;
    private byte[] encryptionKey;
    private byte[] documentId;
    private byte[] paddedUserPassword;
    private MessageDigest md5Digest;
    private EncryptionDictionary dictionary;
    private int objectNumber;
    private int generation;
    private Date creationDate;

    Aes128Encryptor( EncryptionDictionary dictionary, String ownerPassword, String userPassword, Date creationDate, byte[] documentId ) {
        this.dictionary = dictionary;
        this.ownerPassword = ownerPassword;
        this.userPassword = userPassword;
        this.documentId = documentId;
        this.creationDate = creationDate;
    }

    /**
     * Computes the live encryption key for the input object
     *
     * @param objNumber The object number
     * @param objGeneration The object generation
     * @return the object key
     */
    private byte[] computeObjectKey( int objNumber, int objGeneration )
    {
        MessageDigest md5 = getMd5Digest();
        return ( PdfEncryptionUtils.computeObjectKey( encryptionKey, md5, objNumber, objGeneration, true ) );
    }

    @Override
    public void init() {
        //paddedUserPassword
        paddedUserPassword = PdfEncryptionUtils.padPassword( PdfEncryptionUtils.passwordToBytes( userPassword, null ) );
        //owner_entry
        Rc4Encryptor rc4encryptor = new Rc4Encryptor( creationDate );
        rc4encryptor.computeOwnerEntry( dictionary, rc4encryptor.getMd5Digest(), paddedUserPassword, ownerPassword );
        //encryption_key
        encryptionKey = rc4encryptor.computeFileKey( dictionary, paddedUserPassword, getMd5Digest(), documentId, true );
        //user_entry
        rc4encryptor.computeUserEntry( dictionary, getMd5Digest(), documentId, encryptionKey );
    }

    private MessageDigest getMd5Digest() {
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
     * Encrypts the input using AES
     *
     * @param objectNumber The current object number
     * @param objectGeneration The current object generation
     * @param data The input data array
     * @param length The data length
     * @return the encrypted data array
     */
    private byte[] encryptData( byte[] data, int length, int objectNumber, int objectGeneration ) throws GeneralSecurityException {
        return aesEncrypt(computeObjectKey( objectNumber, objectGeneration ), data, length);
    }

    /**
     * Performs actual data encryption using AES 128 bit, in CBC mode, with PKCS5 padding
     *
     * @param objectKey object specific key
     * @param plain The data to encrypt
     * @param length The data length
     * @return encrypted data (including 16-byte IV's at the beginning)
     */
    private byte[] aesEncrypt( byte[] objectKey, byte[] plain, int length ) throws GeneralSecurityException {
        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        /*
         * Generates a random IV for this encryption session.
         * The IV is written in front of the encrypted data.
         */
        byte[] iv = PdfEncryptionUtils.secureRandomBytes( 16 );

        MemoryStream baos = new MemoryStream();
        baos.write( iv );
        IvParameterSpec ivps = new IvParameterSpec( iv );

        aesCipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( objectKey, "AES" ), ivps );
        byte[] iso = aesCipher.doFinal( plain );
        baos.write( iso );

        return baos.toByteArray();
    }

    @Override
    public MemoryStream encrypt( byte[] data ) {
        try
        {
            byte[] rc4encoded = encryptData( data, data.length, objectNumber, generation );
            MemoryStream mbuf = new MemoryStream(rc4encoded.length );
            mbuf.write( rc4encoded );
            return mbuf;
        }
        catch( GeneralSecurityException ex )
        {
            throw new IllegalStateException( "ERROR: " + ex.getMessage() );
        }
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
