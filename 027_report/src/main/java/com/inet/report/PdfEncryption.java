/*
 * Derives the owner entry, user entry, document identifier and a 16-byte key for a PDF
 * Standard-filter encryption dictionary, then RC4-encrypts object data with a key derived per
 * object. The constructor runs every derivation once, in a fixed order (owner entry, document id,
 * key, user entry), because the key hashes the owner entry and the id, and the user entry is
 * encrypted with the key. One MD5 instance and one RC4 state are shared by all methods, so calls
 * on one instance must not overlap. Each encrypt call starts the RC4 state afresh.
 */
package com.inet.report;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

import com.inet.report.util.ByteWriter;

/**
 * This class is used to encrypt PDF objects
 */
public final class PdfEncryption {

    /**
     * Fixed 32-byte table whose leading bytes fill each password out to exactly 32 bytes.
     */
    private static final byte[] PADDING = new byte[] { (byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75,
            (byte)0x8A, (byte)0x41, (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08,
            (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80, (byte)0x2F, (byte)0x0C,
            (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A };

    private String ownerPassword;

    private String userPassword;

    private int permissions;

    private byte[] documentId;

    private byte[] encryptionKey;

    private byte[] ownerEntry;

    private byte[] userEntry;

    /**
     * Padded bytes of userPassword, set in computeOwnerEntry; they seed ownerEntry and are the
     * first input to the key hash.
     */
    private byte[] ownerPasswordBytes;

    private Date documentDate;

    /**
     * Shared MD5 instance handed out by getDigest, which resets it on every call after the first,
     * so any getDigest call discards input fed in before it.
     */
    private MessageDigest digest;

    /**
     * RC4 permutation; rc4X and rc4Y carry over between rc4Crypt calls until initRc4 resets them.
     */
    private byte[] rc4State = new byte[256];

    int rc4X;

    int rc4Y;

    static PdfEncryption create( int version, String userPassword, String ownerPassword, int permissions, Date documentDate ) {
        // Keys are computed inside the constructor, so the returned object is ready for encrypt
        // and writeEncryptDict.
        return new PdfEncryption( userPassword, ownerPassword, permissions, documentDate );
    }

    private PdfEncryption( String userPassword, String ownerPassword, int permissions, Date documentDate ) {
        this.userPassword = userPassword;
        this.ownerPassword = ownerPassword;
        this.permissions = permissions;
        this.documentDate = documentDate;
        computeKeys();
    }

    private void computeKeys() {
        computeOwnerEntry();
        computeDocumentId();
        computeEncryptionKey();
        computeUserEntry();
    }

    private void computeOwnerEntry() {
        byte[] passwordBytes = null;
        // A null owner password is replaced by 8 random bytes, so the owner entry differs on every
        // run.
        if( ownerPassword != null ) {
            passwordBytes = encodePassword( ownerPassword, null );
        } else {
            // no password given, use random bytes instead
            SecureRandom rand = new SecureRandom();
            long randomValue = rand.nextLong();
            passwordBytes = new byte[8];
            longToBytes( randomValue, passwordBytes, 0 );
        }
        byte[] padded = padPassword( passwordBytes );
        // MD5 of the padded password, rehashed 50 more times; the 16 bytes left form the RC4 key
        // for the owner entry.
        byte[] digested = getDigest().digest( padded );
        digest.reset();
        for( int i = 0; i < 50; i++ ) {
            digested = digest.digest( digested );
        }
        byte[] encryptionKey = new byte[16];
        System.arraycopy( digested, 0, encryptionKey, 0, 16 );
        ownerPasswordBytes = padPassword( encodePassword( userPassword, null ) );
        ownerEntry = new byte[ownerPasswordBytes.length];
        System.arraycopy( ownerPasswordBytes, 0, ownerEntry, 0, ownerPasswordBytes.length );
        byte[] newKey = new byte[16];
        // Twenty RC4 passes over all 32 bytes; pass i uses the key with every byte XORed with i,
        // from 0 to 19.
        for( int i = 0; i < 20; i++ ) {
            for( int j = 0; j < 16; j++ ) {
                newKey[j] = (byte)( encryptionKey[j] ^ i );
            }
            initRc4( newKey );
            rc4Crypt( ownerEntry, 32 );
        }
    }

    private static byte[] encodePassword( String password, String encoding ) {
        byte[] passwordBytes = null;
        // A null or empty password gives null, which padPassword turns into the pad table alone.
        // If the encoding fails, the bytes come from ReportViewerSupport.stringToBytes instead.
        if( password != null && password.length() != 0 ) {
            if( encoding == null ) {
                encoding = "UTF8";
            }
            try {
                passwordBytes = password.getBytes( encoding );
            } catch( Throwable tx ) {
                ReportViewerSupport.logWarning( "Error during password converting with encoding: " + encoding );
            }
            if( passwordBytes == null ) {
                passwordBytes = ReportViewerSupport.stringToBytes( password );
            }
        }
        return passwordBytes;
    }

    private static byte[] padPassword( byte[] password ) {
        byte[] padded = new byte[32];
        int psize = 0;
        if( password != null ) {
            int max = 32;
            // Longer passwords are cut to 32 bytes and shorter ones are filled from the start of
            // PADDING; a 5-byte password takes the first 27 table bytes.
            psize = Math.min( max, password.length );
            System.arraycopy( password, 0, padded, 0, psize );
        }
        int padlen = 32 - psize;
        if( padlen > 0 ) {
            System.arraycopy( PADDING, 0, padded, psize, padlen );
        }
        return padded;
    }

    private void computeDocumentId() {
        // The identifier depends only on the engine major version and the document time in
        // milliseconds, so two exports with the same date get the same id.
        int pdfExportVersion = Engine.getMajorVersion() << 4;
        long time = documentDate.getTime();
        String input = "PDF Export document identifier: " + pdfExportVersion + ":" + time; //$NON-NLS-1$
        documentId = getDigest().digest( ReportViewerSupport.stringToBytes( input ) );
    }

    private void computeEncryptionKey() {
        encryptionKey = new byte[16];
        MessageDigest md5 = getDigest();
        // getDigest resets and returns the shared instance, so md5 and digest are one object. The
        // updates build up in this order: padded password, owner entry, permissions as 4
        // little-endian bytes, then the document id.
        md5.update( ownerPasswordBytes );
        digest.update( ownerEntry );
        byte[] pdfPermission = toLittleEndian( permissions );
        digest.update( pdfPermission );
        if( documentId != null ) {
            digest.update( documentId );
        }
        md5 = digest;
        byte[] mdResult = md5.digest();
        // 51 MD5 rounds in all; the 16-byte result is the document key.
        for( int i = 0; i < 50; i++ ) {
            mdResult = md5.digest( mdResult );
        }
        System.arraycopy( mdResult, 0, encryptionKey, 0, encryptionKey.length );
    }

    private void computeUserEntry() {
        MessageDigest md5 = getDigest();
        // md5 and digest are the same object, so the hash covers the pad table followed by the
        // document id.
        md5.update( PADDING );
        byte[] hash = digest.digest( documentId );
        userEntry = new byte[32];
        System.arraycopy( hash, 0, userEntry, 0, 16 );
        // Only the first 16 bytes are encrypted below; bytes 16 to 31 stay zero.
        for( int k = 16; k < 32; ++k ) {
            userEntry[k] = 0;
        }
        byte[] newKey = new byte[16];
        for( int i = 0; i < 20; i++ ) {
            for( int j = 0; j < encryptionKey.length; j++ ) {
                newKey[j] = (byte)( encryptionKey[j] ^ i );
            }
            initRc4( newKey );
            rc4Crypt( userEntry, 16 );
        }
    }

    /**
     * Per-object key: MD5 of the document key followed by the low three bytes of the object number
     * and the low two bytes of the generation, least significant byte first. Object 258 with
     * generation 0 appends 02 01 00 00 00. Returns null when no document key exists.
     */
    private byte[] objectKey( int objectNumber, int generation ) {
        byte[] key = null;
        if( encryptionKey != null ) {
            int encryptionKeyLength = encryptionKey.length;
            byte[] extra = new byte[encryptionKeyLength + 5];
            System.arraycopy( encryptionKey, 0, extra, 0, encryptionKeyLength );
            extra[encryptionKeyLength] = (byte)objectNumber;
            extra[encryptionKeyLength + 1] = (byte)( objectNumber >> 8 );
            extra[encryptionKeyLength + 2] = (byte)( objectNumber >> 16 );
            extra[encryptionKeyLength + 3] = (byte)generation;
            extra[encryptionKeyLength + 4] = (byte)( generation >> 8 );
            MessageDigest md5 = getDigest();
            byte[] digest = md5.digest( extra );
            int objectSize = digest.length;
            if( objectSize > 16 ) {
                objectSize = 16;
                byte[] truncated = new byte[objectSize];
                System.arraycopy( digest, 0, truncated, 0, objectSize );
                digest = truncated;
            }
            key = digest;
        }
        return key;
    }

    private MessageDigest getDigest() {
        if( digest == null ) {
            try {
                digest = MessageDigest.getInstance( "MD5" ); //$NON-NLS-1$
            } catch( Throwable ne ) {
                throw new RuntimeException( "MD5 not available: " + ne.getMessage() ); //$NON-NLS-1$
            }
        } else {
            digest.reset();
        }
        return digest;
    }

    /**
     * Least significant byte first; -4 gives FC FF FF FF.
     */
    private static byte[] toLittleEndian( int value ) {
        byte[] result = new byte[4];
        result[0] = (byte)value;
        int encr = value >> 8;
        result[1] = (byte)encr;
        encr = value >> 16;
        result[2] = (byte)encr;
        encr = value >> 24;
        result[3] = (byte)encr;
        return result;
    }

    /**
     * rc4Crypt writes into the given array, so data is changed in place and returned; only its
     * first size bytes change. Running it again with the same object number and generation
     * restores the input.
     */
    final byte[] encrypt( byte[] data, int size, int objectNumber, int generation ) {
        byte[] key = objectKey( objectNumber, generation );
        initRc4( key );
        return rc4Crypt( data, size );
    }

    private static void longToBytes( long value, byte[] target, int offset ) {
        for( int i = 0; i < 8; ++i ) {
            target[offset + i] = (byte)( value >> ( 8 * i ) );
        }
    }

    /**
     * RC4 key schedule. Signed key and state bytes are summed and masked with 0xff, which keeps
     * the index in 0 to 255. Key bytes are reused cyclically through the modulo, so a zero-length
     * key throws ArithmeticException.
     */
    private void initRc4( byte[] key ) {
        int i1 = 0;
        int i2 = 0;
        int x;
        byte[] m = rc4State;
        for( x = 0; x < 256; x++ ) {
            m[x] = (byte)x;
        }
        rc4X = 0;
        rc4Y = 0;
        byte tmp;
        for( x = 0; x < 256; x++ ) {
            i2 = ( key[i1] + m[x] + i2 ) & 0xff;
            tmp = m[x];
            m[x] = m[i2];
            m[i2] = tmp;
            i1 = ( i1 + 1 ) % key.length;
        }
    }

    /**
     * Continues from rc4X and rc4Y, so consecutive calls after one initRc4 use one continuous
     * keystream.
     */
    private byte[] rc4Crypt( byte[] dataBytes, int length ) {
        byte[] data = dataBytes;
        byte tmp;
        for( int k = 0; k < length; ++k ) {
            rc4X = ( rc4X + 1 ) & 0xff;
            rc4Y = ( rc4State[rc4X] + rc4Y ) & 0xff;
            tmp = rc4State[rc4X];
            rc4State[rc4X] = rc4State[rc4Y];
            rc4State[rc4Y] = tmp;
            data[k] = (byte)( dataBytes[k] ^ rc4State[( rc4State[rc4X] + rc4State[rc4Y] ) & 0xff] );
        }
        return data;
    }

    final void writeEncryptDict( ByteWriter pdfWriter ) {
        // Declares version 2, revision 3 and a 128-bit length, matching the 16-byte key; /O and /U
        // are written as hex strings and /P as a signed decimal.
        pdfWriter.write( ReportViewerSupport.stringToBytes( "<< /Filter /Standard /V 2 /Length 128 /R 3\n" ) ); //$NON-NLS-1$
        pdfWriter.write( ReportViewerSupport.stringToBytes( "/O " ) ); //$NON-NLS-1$
        pdfWriter.write( toHexString( ownerEntry, ownerEntry.length ) );
        pdfWriter.write( ReportViewerSupport.stringToBytes( "\n/U " ) ); //$NON-NLS-1$
        pdfWriter.write( toHexString( userEntry, userEntry.length ) );
        pdfWriter.write( ReportViewerSupport.stringToBytes( "\n/P " ) ); //$NON-NLS-1$
        pdfWriter.writeNumber( permissions );
        pdfWriter.write( ReportViewerSupport.stringToBytes( " >>\nendobj\n" ) ); //$NON-NLS-1$
    }

    final ByteWriter getIdBytes() {
        ByteWriter idBuffer = new ByteWriter();
        // Hex digits of the id with no angle brackets around them.
        for( int i = 0; i < documentId.length; i++ ) {
            idBuffer.writeHex( documentId[i] );
        }
        return idBuffer;
    }

    /**
     * Writes only the first dataLen bytes, between angle brackets; null data gives null.
     */
    static byte[] toHexString( byte[] data, int dataLen ) {
        if( data != null ) {
            ByteWriter buffer = new ByteWriter();
            buffer.write( '<' );
            for( int i = 0; i < dataLen; i++ ) {
                buffer.writeHex( data[i] );
            }
            buffer.write( '>' );
            return buffer.toBytes();
        }
        return null;
    }
}
