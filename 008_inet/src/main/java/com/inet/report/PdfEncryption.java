package com.inet.report;

import com.inet.report.util.PdfBuffer;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

/**
 * Mechanisms for PDF document encryption.
 *
 */
public class PdfEncryption {

    /**
     * Padding bytes.
     */
    private static final byte[] PAD_BYTES = new byte[] { 0x28, (byte)0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte)0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56, (byte)0xFF, (byte)0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte)0xB6, (byte)0xD0, 0x68, 0x3E, (byte)0x80, 0x2F, 0x0C, (byte)0xA9, (byte)0xFE, 0x64, 0x53, 0x69, 0x7A };

    /**
     * The owner password.
     */
    private String              ownerPassword;

    /**
     * The user password.
     */
    private String              userPassword;

    /**
     * The permissions.
     */
    private int                 permissions;

    /**
     * The creation date.
     */
    private Date                creationDate;

    /**
     * The encryption key.
     */
    private byte[]              encryptionKey;

    /**
     * The ID for the document.
     */
    private byte[]              documentId;

    /**
     * The padded owner password.
     */
    private byte[]              paddedOwnerPassword;

    /**
     * The owner entry.
     */
    private byte[]              ownerEntry;

    /**
     * The user entry.
     */
    private byte[]              userEntry;

    /**
     * Crypt digest.
     */
    private MessageDigest       digest;

    /** rc4 */
    private byte[]              rc4 = new byte[256];

    /** rc4 internal field */
    private int                 rc4I;

    /** rc4 internal field */
    private int                 rc4J;

    /**
     * Constructs a new encryption object for PDF documents.
     *
     * @param version the version.
     * @param userPassword the user password.
     * @param ownerPassword the owner password.
     * @param permissions the user permissions, as specified in the PDF Reference.
     * @param creationDate the creation date is used as part of the input to the MD5 hash function used to compute the
     *            document id.
     *
     * @return the encryption object
     */
    static PdfEncryption create( int version, String userPassword, String ownerPassword, int permissions, Date creationDate ) {
        // The version is accepted but not used. The dictionary is always written as V 2, R 3.
        return new PdfEncryption( version, userPassword, ownerPassword, permissions, creationDate );
    }

    /**
     * Create a new PDF encryption.
     *
     * @param userPassword the user password.
     * @param ownerPassword the owner password.
     * @param permissions the permissions.
     * @param creationDate the creation date.
     */
    private PdfEncryption( int version, String userPassword, String ownerPassword, int permissions, Date creationDate ) {
        this.userPassword = userPassword;
        this.ownerPassword = ownerPassword;
        this.permissions = permissions;
        this.creationDate = creationDate;
        computeKeys();
    }

    /**
     * Compute the keys.
     */
    private void computeKeys() {
        // The order matters: the encryption key uses the owner entry and the document id, and the
        // user entry uses the key and the id.
        computeOwnerEntry();
        computeDocumentId();
        computeEncryptionKey();
        computeUserEntry();
    }

    /**
     * Compute the owner entry.
     */
    private void computeOwnerEntry() {
        @SuppressWarnings( "null" )
        byte[] userPasswordBytes = ownerPassword == null ? null : encodePassword( ownerPassword, null );
        if( ownerPassword == null ) {
            // no password given: use random bytes instead
            userPasswordBytes = new byte[8];
            new SecureRandom().nextBytes( userPasswordBytes );
        }
        byte[] ownerPasswordBytes = padPassword( userPasswordBytes );
        MessageDigest digest = getDigest();
        byte[] passwordDigest = digest.digest( ownerPasswordBytes );

        digest.reset();
        // The digest is rehashed 50 times, and the first 16 bytes become the RC4 key.
        for( int i = 0; i < 50; i++ ) {
            passwordDigest = digest.digest( passwordDigest );
        }
        byte[] mkey = new byte[16];
        System.arraycopy( passwordDigest, 0, mkey, 0, 16 );

        paddedOwnerPassword = padPassword( encodePassword( userPassword, null ) );
        ownerEntry = new byte[paddedOwnerPassword.length];
        System.arraycopy( paddedOwnerPassword, 0, ownerEntry, 0, paddedOwnerPassword.length );
        byte[] vmk = new byte[16];
        // There are 20 RC4 passes, each using the key XORed with the pass number 0 to 19. The
        // owner entry is encrypted in place.
        for( int i = 0; i < 20; i++ ) {
            for( int j = 0; j < 16; j++ ) {
                vmk[j] = (byte)( mkey[j] ^ i );
            }
            initRc4( vmk );
            rc4Crypt( ownerEntry, 32 );

        }
    }

    /**
     * Encode a password
     *
     * @param password
     *            the password.
     * @param encoding
     *            the encoding type.
     *
     * @return the password.
     */
    private static byte[] encodePassword( String password, String encoding ) {
        // Null or empty input returns null, which padPassword treats as an all-padding password.
        if( password == null || password.length() == 0 ) {
            return null;
        }
        if( encoding == null ) {
            encoding = "UTF8";
        }
        byte[] result = null;
        try {
            result = password.getBytes( encoding );
        } catch( Throwable t ) {
            BaseUtils.warning( "Error during password converting with encoding: " + encoding );
        }
        // If the UTF-8 conversion fails, the text falls back to BaseUtils.toBytes.
        if( result == null ) {
            // now fallback to default encoding and ignore errors
            result = BaseUtils.toBytes( password );
        }
        return result;
    }

    /**
     * Pad a password with a specified padding.
     *
     * @param password the password.
     *
     * @return the padded password.
     */
    private static byte[] padPassword( byte[] password ) {
        // The password is cut to 32 bytes, and any remaining space is filled from the start of
        // PAD_BYTES. For example, a 5-byte password gets the first 27 padding bytes.
        int passwordlength = 0;
        byte[] pad = new byte[32];
        // password
        if( password != null ) {
            passwordlength = Math.min( 32, password.length );
            System.arraycopy( password, 0, pad, 0, passwordlength );
        }
        // padding at end if necessary
        int padnecessary = 32 - passwordlength;
        if( padnecessary > 0 ) {
            System.arraycopy( PAD_BYTES, 0, pad, passwordlength, padnecessary );
        }
        return pad;
    }

    /**
     * Compute the document id.
     */
    private void computeDocumentId() {
        // The id comes from the major version shifted left by 4 and the creation time in
        // milliseconds. creationDate must not be null.
        String s = "PDF Export document identifier: " + ( Engine.getMajorVersion() << 4 ) + ":" + creationDate.getTime();
        documentId = getDigest().digest( BaseUtils.toBytes( s ) );
    }

    /**
     * Compute the encryption key.
     */
    private void computeEncryptionKey() {
        encryptionKey = new byte[16];
        // getDigest() resets the shared digest, and the updates below rely on that same instance
        // through the field.
        getDigest().update( paddedOwnerPassword );
        digest.update( ownerEntry );
        // The permissions are hashed as 4 little-endian bytes.
        byte[] priv = toLittleEndian( permissions );
        digest.update( priv );
        if( documentId != null ) {
            digest.update( documentId );
        }

        byte[] mdRc4 = digest.digest();

        for( int i = 0; i < 50; i++ ) {
            mdRc4 = digest.digest( mdRc4 );
        }

        System.arraycopy( mdRc4, 0, encryptionKey, 0, encryptionKey.length );
    }

    /**
     * Compute the user entry.
     */
    private void computeUserEntry() {
        // The user entry is MD5 of the padding bytes plus the document id, followed by 16 zero
        // bytes. Only the first 16 bytes are RC4-encrypted, in 20 passes.
        getDigest().update( PAD_BYTES );
        byte[] digest = this.digest.digest( documentId );
        userEntry = new byte[32];
        System.arraycopy( digest, 0, userEntry, 0, 16 );
        for( int i = 16; i < 32; i++ ) {
            userEntry[i] = 0;
        }
        byte[] vmk = new byte[16];
        for( int i = 0; i < 20; i++ ) {
            for( int j = 0; j < encryptionKey.length; j++ ) {
                vmk[j] = (byte)( encryptionKey[j] ^ i );
            }
            initRc4( vmk );
            rc4Crypt( userEntry, 16 );
        }
    }

    /**
     * Compute the object key.
     *
     * @param objNum the object number.
     * @param objGen the object generation.
     *
     * @return the object key.
     */
    private byte[] computeObjectKey( int objNum, int objGen ) {
        if( encryptionKey == null ) {
            return null;
        }
        // The object key is built from the 16-byte key followed by the low 3 bytes of objNum and
        // the low 2 bytes of objGen, both little-endian. This makes 21 bytes before hashing.
        byte[] key = new byte[encryptionKey.length + 5];

        System.arraycopy( encryptionKey, 0, key, 0, encryptionKey.length );
        int off = encryptionKey.length;
        key[off] = (byte)objNum;
        key[off + 1] = (byte)( objNum >> 8 );
        key[off + 2] = (byte)( objNum >> 16 );
        key[off + 3] = (byte)objGen;
        key[off + 4] = (byte)( objGen >> 8 );

        key = getDigest().digest( key );
        if( key.length > 16 ) {
            byte[] ret = new byte[16];
            System.arraycopy( key, 0, ret, 0, 16 );
            key = ret;
        }
        return key;
    }

    /**
     * Get the digest.
     *
     * @return the digest.
     */
    private MessageDigest getDigest() {
        // The single MessageDigest is created lazily and reset on every call. Callers must not
        // hold on to partial state across calls.
        if( digest == null ) {
            try {
                digest = MessageDigest.getInstance( "MD5" );
            } catch( Throwable t ) {
                throw new RuntimeException( "MD5 not available: " + t.getMessage() );
            }
        } else {
            digest.reset();
        }
        return digest;
    }

    /**
     * Convert to little endian.
     *
     * @param val
     *            the value.
     *
     * @return the converted value.
     */
    private byte[] toLittleEndian( int val ) {
        byte[] intBytes = new byte[4];
        intBytes[0] = (byte)val;
        intBytes[1] = (byte)( val >> 8 );
        intBytes[2] = (byte)( val >> 16 );
        intBytes[3] = (byte)( val >> 24 );
        return intBytes;
    }

    /**
     * Encrypt a value with the key of the specified object.
     *
     * @param object the object to encrypt.
     * @param length the length to use.
     * @param objNum the object number.
     * @param objGen the object generation.
     *
     * @return the encrypted object.
     */
    byte[] encryptObject( byte[] object, int length, int objNum, int objGen ) {

        byte[] objKey = computeObjectKey( objNum, objGen );

        // This encrypts in place and returns the same array. If encryptionKey is null, the object
        // key is null and initRc4 fails.
        initRc4( objKey );
        byte[] result = rc4Crypt( object, length );

        return result;
    }

    /** rc4 */
    void initRc4( byte[] key ) {
        // Standard RC4 key scheduling over the 256-byte state. The key bytes repeat cyclically.
        int k1 = 0;
        int k2 = 0;
        for( int k = 0; k < 256; ++k ) {
            rc4[k] = (byte)k;
        }
        rc4I = 0;
        rc4J = 0;
        for( int k = 0; k < 256; ++k ) {
            k2 = ( key[k1] + rc4[k] + k2 ) & 0xff;
            byte tmp = rc4[k];
            rc4[k] = rc4[k2];
            rc4[k2] = tmp;
            k1 = ( k1 + 1 ) % key.length;
        }
    }

    /** rc4 */
    byte[] rc4Crypt( byte[] content, int len ) {
        // Both the state and the counters carry over between calls until the next initRc4. Only
        // the first len bytes are changed.
        byte[] out = content;
        for( int k = 0; k < len; ++k ) {
            rc4I = ( rc4I + 1 ) & 0xff;
            rc4J = ( rc4[rc4I] + rc4J ) & 0xff;
            byte tmp = rc4[rc4I];
            rc4[rc4I] = rc4[rc4J];
            rc4[rc4J] = tmp;
            out[k] = (byte)( content[k] ^ rc4[( rc4[rc4I] + rc4[rc4J] ) & 0xff] );
        }
        return out;
    }

    /**
     * Write the encryption dictionary.
     *
     * @param writer buffer
     */
    void writeEncryptDictionary( PdfBuffer writer ) {
        writer.write(
                BaseUtils.toBytes( "<< /Filter /Standard /V 2 /Length 128 /R 3\n" ) );
        writer.write( BaseUtils.toBytes( "/O " ) );
        writer.write( toHexString( ownerEntry, ownerEntry.length ) );
        writer.write( BaseUtils.toBytes( "\n/U " ) );
        writer.write( toHexString( userEntry, userEntry.length ) );
        writer.write( BaseUtils.toBytes( "\n/P " ) );
        writer.writeInt( permissions );
        writer.write( BaseUtils.toBytes( " >>\nendobj\n" ) );
    }

    /**
     * Write the document id array.
     *
     * @return the array.
     */
    PdfBuffer getDocumentIdArray() {
        PdfBuffer ret = new PdfBuffer();
        for( int i = 0; i < documentId.length; i++ ) {
            ret.writeHex( documentId[i] );
        }
        return ret;
    }

    /**
     * Convert a byte array to a hex string.
     *
     * @param padded the bytes.
     * @param length the number of bytes to convert.
     *
     * @return the hex string.
     */
    static byte[] toHexString( byte[] padded, int length ) {
        byte[] result = null;
        // A null input returns null. Otherwise the first length bytes are written as hex between
        // angle brackets.
        if( padded != null ) {
            PdfBuffer buffer = new PdfBuffer();
            buffer.write( '<' );
            for( int i = 0; i < length; i++ ) {
                buffer.writeHex( padded[i] );
            }
            buffer.write( '>' );
            result = buffer.toByteArray();
            try {
                buffer.close();
            } catch( Throwable t ) {
                // ignore
            }
        }
        return result;
    }

}
