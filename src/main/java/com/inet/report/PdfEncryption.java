package com.inet.report;

import com.inet.report.util.MemoryStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

public class PdfEncryption {

    private static final boolean useUserPasswordAsOwnerIfNull = false;

    private static final boolean useUTF8ForPasswordEncodingAsDefault = true;

    /** Whether the metadata is encrypted */
    private static final boolean metadataEncripted = true;

    /**
     * Encryption type RC4
     */
    static final int RC4_TYPE = 1;

    static final int BASE_PERMISSIONS = 0xfffff0c0;

    /**
     * The user may print the document.
     */
    static final int ALLOW_PRINT = 1 << 2;

    /**
     * The user may modify the contents of the document.
     */
    static final int ALLOW_MODIFY = 1 << 3;

    /**
     * The user may copy or otherwise extract text and graphics from the document.
     */
    static final int ALLOW_COPY = 1 << 4;

    /**
     * The user may add or modify text annotations.
     */
    static final int ALLOW_MODIFY_ANNOTATIONS = 1 << 5;

    /* revision 3 */

    /**
     * The user may fill in existing form fields in the document.
     *
     */
    static final int ALLOW_FILL_FIELDS = 1 << 8;

    /**
     * The user may extract text and graphics (in support of accessibility to disabled users or for other purposes).
     *
     */
    static final int ALLOW_EXTRACT = 1 << 9;

    /**
     * The user may assemble the document (insert, rotate, or delete pages and create bookmarks or thumbnail images),
     * even if bit 4 is clear.
     *
     */
    static final int ALLOW_ASSEMBLE = 1 << 10;

    /**
     * The user may print the document to a representation from which a faithful digital copy of the PDF content could be
     * generated.
     *
     */
    static final int ALLOW_REPRESENTATION = 1 << 11;

    private static final byte[] PADDING_STRING = { 0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64,
            0x00, 0x4E, 0x56, (byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68,
            0x3E, (byte) 0x80, 0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A };

    private String ownerPassword;

    private String userPassword;

    private int permissions;

    private Date documentDate;

    private byte[] encryptionKey;

    private byte[] documentId;

    private byte[] paddedOwnerPassword;

    private byte[] ownerKey;

    private byte[] userKey;

    private MessageDigest md5Digest;

    private byte[] rc4State = new byte[256];

    private int x;

    private int y;

    private PdfEncryption( int encryptionType, String userPassword, String ownerPassword, int permissions,
            Date documentDate, byte[] documentId ) {
        this.userPassword = userPassword;
        this.ownerPassword = ownerPassword;
        this.permissions = permissions;
        this.documentDate = documentDate;
        this.documentId = documentId;
        init();
    }

    static PdfEncryption create( int encryptionType, String userPassword, String ownerPassword, int permissions,
            Date documentDate, byte[] documentId ) {
        return new PdfEncryption( encryptionType, userPassword, ownerPassword, permissions, documentDate, documentId );
    }

    private void init() {
        computeOwnerKey();
        getDigest();
        computeEncryptionKey();
        computeUserKey();
    }

    private void computeOwnerKey() {
        byte[] userPad = null;
        if (ownerPassword == null) {
            if (!useUserPasswordAsOwnerIfNull) {
                // no password given: use random bytes instead
                byte[] randomSalt = new byte[8];
                new SecureRandom().nextBytes(randomSalt);
                userPad = randomSalt;
            }
        }

        if (userPad == null) {
            userPad = encodePassword(ownerPassword, null);
        }
        userPad = padPassword(userPad);

        byte[] digest = getDigest().digest(userPad);

        md5Digest.reset();
        for (int k = 0; k < 50; ++k) {
            digest = md5Digest.digest(digest);
        }

        byte[] mkey = new byte[16];
        System.arraycopy(digest, 0, mkey, 0, mkey.length);

        byte[] ownerPad = encodePassword(userPassword, null);
        ownerPad = padPassword(ownerPad);
        paddedOwnerPassword = ownerPad;

        byte[] ownerKey = new byte[ownerPad.length];
        System.arraycopy(ownerPad, 0, ownerKey, 0, ownerPad.length);
        this.ownerKey = ownerKey;
        byte[] dkey = new byte[16];
        for (int i = 0; i < 20; ++i) {
            for (int j = 0; j < mkey.length; ++j) {
                dkey[j] = (byte) (mkey[j] ^ i);
            }
            prepareRc4Key(dkey);
            rc4Crypt(this.ownerKey, 32);
        }
    }

    /**
     * Encodes the password to byte array according to the given encoding.
     *
     * @param password
     *            the password to encode
     * @param encoding
     *            the Java encoding name. If it's null UTF-8 encoding is used.
     * @return a password-encoded array of bytes, or null for a null or empty password.
     */
    private static byte[] encodePassword( String password, String encoding ) {
        if (password == null || password.length() == 0) {
            return null;
        }
        if (encoding == null) {
            encoding = (useUTF8ForPasswordEncodingAsDefault) ? "UTF8" : "LATIN1";
        }
        byte[] pwBytes = null;
        try {
            pwBytes = password.getBytes(encoding);
        } catch (Throwable ex) {
            BaseUtils
                    .error("Error during password converting with encoding: " + encoding);
        }
        if (pwBytes == null) {
            pwBytes = BaseUtils.getBytes(password);
        }
        return pwBytes;
    }

    private static byte[] padPassword( byte[] userPad ) {
        byte[] userPswdPadding;
        int userPswdLen = 0;
        int size = 32;
        userPswdPadding = new byte[size];
        if (userPad != null) {
            userPswdLen = Math.min(size, userPad.length);
            System.arraycopy(userPad, 0, userPswdPadding, 0, userPswdLen);
        }
        int delta = size - userPswdLen;
        if (delta > 0) {
            System.arraycopy(PADDING_STRING, 0, userPswdPadding, userPswdLen, delta);
        }
        return userPswdPadding;
    }

    private void computeEncryptionKey() {
        encryptionKey = new byte[16];
        getDigest().update(this.paddedOwnerPassword);
        md5Digest.update(ownerKey);
        byte[] brh = toLittleEndian4(permissions);

        md5Digest.update(brh);
        if (documentId != null) {
            md5Digest.update(documentId);
        }
        byte[] digest = md5Digest.digest();
        // 50 additional MD5 rounds
        for (int k = 0; k < 50; ++k) {
            digest = md5Digest.digest(digest);
        }
        System.arraycopy(digest, 0, encryptionKey, 0, encryptionKey.length);
    }

    private void computeUserKey() {
        getDigest().update(PADDING_STRING);
        byte[] dkey = md5Digest.digest(this.documentId);
        userKey = new byte[32];
        System.arraycopy(dkey, 0, userKey, 0, 16);
        for (int k = 16; k < 32; ++k) {
            userKey[k] = 0;
        }

        dkey = new byte[16];
        for (int i = 0; i < 20; ++i) {
            for (int j = 0; j < encryptionKey.length; ++j) {
                dkey[j] = (byte) (encryptionKey[j] ^ i);
            }
            prepareRc4Key(dkey);
            rc4Crypt(userKey, 16);
        }
    }

    private byte[] computeObjectKey( int objNumber, int objGeneration ) {
        byte[] key = null;
        if (encryptionKey != null) {
            int keyLength = encryptionKey.length;
            byte[] extra = new byte[5];
            extra[0] = (byte) objNumber;
            extra[1] = (byte) (objNumber >> 8);
            extra[2] = (byte) (objNumber >> 16);
            extra[3] = (byte) objGeneration;
            extra[4] = (byte) (objGeneration >> 8);

            byte[] digestKey = new byte[keyLength + extra.length];
            System.arraycopy(encryptionKey, 0, digestKey, 0, keyLength);
            System.arraycopy(extra, 0, digestKey, keyLength, extra.length);

            MessageDigest digest = getDigest();

            key = digest.digest(digestKey);
            if (key.length > 16) {
                // get only first 16 bytes
                byte[] digestOnly16Bytes = new byte[16];
                System.arraycopy(key, 0, digestOnly16Bytes, 0, 16);
                key = digestOnly16Bytes;
            }
        }
        return key;
    }

    private MessageDigest getDigest() {
        if (md5Digest == null) {
            try {
                md5Digest = MessageDigest.getInstance("MD5");
            } catch (Throwable ex) {
                throw new RuntimeException("MD5 not available: " + ex.getMessage());
            }
        } else {
            md5Digest.reset();
        }
        return md5Digest;
    }

    private byte[] toLittleEndian4( int input ) {
        byte[] outbuf = new byte[4];
        outbuf[0] = (byte) input;
        outbuf[1] = (byte) (input >> 8);
        outbuf[2] = (byte) (input >> 16);
        outbuf[3] = (byte) (input >> 24);
        return outbuf;
    }

    /**
     * Encrypts the specified data with a key computed from the object number and generation.
     *
     * @param data
     *            Data to encrypt
     * @param length
     *            the number of bytes to encrypt
     * @param objNumber
     *            object number
     * @param objGeneration
     *            object generation number
     * @return Encrypted data
     */
    byte[] encryptObject( byte[] data, int length, int objNumber, int objGeneration ) {
        byte[] pwBytes = computeObjectKey(objNumber, objGeneration);
        prepareRc4Key(pwBytes);
        return rc4Crypt(data, length);
    }

    void prepareRc4Key( byte[] key ) {
        int keyIndex = 0;
        int j = 0;
        for (int k = 0; k < 256; ++k) {
            rc4State[k] = (byte) k;
        }
        x = 0;
        y = 0;
        byte value;
        for (int k = 0; k < 256; ++k) {
            j = ((key[keyIndex] + rc4State[k]) + j) & 0xff;
            value = rc4State[k];
            rc4State[k] = rc4State[j];
            rc4State[j] = value;
            keyIndex = (keyIndex + 1) % key.length;
        }
    }

    byte[] rc4Crypt( byte[] dataBytes, int length ) {
        byte[] b = dataBytes;
        int k = 0;
        byte temp;
        for (k = 0; k < length; k++) {
            x = ((x + 1) & 0xff);
            y = ((rc4State[x] + y) & 0xff);
            temp = rc4State[x];
            rc4State[x] = rc4State[y];
            rc4State[y] = temp;
            int idx = (rc4State[x] + rc4State[y]) & 0xff;
            b[k] = (byte) (dataBytes[k] ^ (rc4State[idx]));
        }

        return b;
    }

    /**
     * Writes the encryption dictionary to the external writer.
     *
     * @param binaryWriter
     *            binary writer to which the encryption dictionary will be written
     */
    void writeEncryptDict( MemoryStream binaryWriter ) {
        binaryWriter.write(BaseUtils.getBytes("<< /Filter /Standard /V 2 /Length 128 /R 3\n"));
        binaryWriter.write(BaseUtils.getBytes("/O "));
        binaryWriter.write(toHexString(ownerKey, ownerKey.length));
        binaryWriter.write(BaseUtils.getBytes("\n/U "));
        binaryWriter.write(toHexString(userKey, userKey.length));
        binaryWriter.write(BaseUtils.getBytes("\n/P "));
        binaryWriter.writeInt(permissions);
        binaryWriter.write(BaseUtils.getBytes(" >>\nendobj\n"));
    }

    MemoryStream getHexDocumentId() {
        MemoryStream bw = new MemoryStream();
        for (int i = 0; i < documentId.length; i++) {
            bw.writeByteAsHexString(documentId[i]);
        }
        return bw;
    }

    /**
     * Transforms a byte array to the PDF representation of its hexadecimal string, enclosed in '&lt;' and '&gt;'.
     */
    static byte[] toHexString( byte[] bytes, int nbytes ) {
        byte[] result = null;

        if (bytes != null) {
            MemoryStream binaryWriter = new MemoryStream();

            binaryWriter.write('<');

            for (int i = 0; i < nbytes; i++) {
                binaryWriter.writeByteAsHexString(bytes[i]);
            }
            binaryWriter.write('>');

            result = binaryWriter.toByteArray();
            try {
                binaryWriter.close();
            } catch (Throwable t) {
                // no need to throw any exception here.
            }
        }

        return result;
    }
}
