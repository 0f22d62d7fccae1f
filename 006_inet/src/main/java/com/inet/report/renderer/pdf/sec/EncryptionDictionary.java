package com.inet.report.renderer.pdf.sec;

import com.inet.font.FontUtils;
import com.inet.shared.utils.MemoryStream;

/**
 * Encryption dictionary
 * <pre>
 * V
 *    (Optional; PDF 1.4) A code specifying the algorithm to be used in encrypting and decrypting the document:
 *    0 - An algorithm that is undocumented. This value shall not be used;
 *    1 - (Deprecated in PDF 2.0) The algorithm used to encrypt and decrypt the document shall be the algorithm
 *        described in Algorithm 1: Encryption of Data Using the RC4 or AES Algorithms (see 7.6.2, "General Encryption
 *        Algorithm"), using an encryption key of length 40 bits;
 *    2 - (PDF 1.4; deprecated in PDF 2.0) The algorithm used to encrypt and decrypt the document shall be the
 *        algorithm described in Algorithm 1 (see 7.6.2, "General Encryption Algorithm"), using an encryption key whose
 *        length shall be given by the Length entry, a multiple of 8 in the range 40 to 128;
 *    3 - (Deprecated in PDF 2.0) Unpublished algorithm that permits encryption key lengths ranging from 40 to 128
 *        bits. This value shall not appear in a conforming file;
 *    4 - (PDF 1.5) The encryption algorithm is RC4 or AES, but the Length attribute should be ignored; the bit length
 *        that is used in the encryption algorithm is determined by the Length entry in CF;
 *    5 - (PDF 1.7) The algorithm used to encrypt and decrypt the document shall be the algorithm described in
 *        Algorithm 3.A: Encryption of Data Using the AES-256 Algorithm (see 7.6.4.3.2, "Algorithm 3.A: Encryption of
 *        Data Using the AES-256 Algorithm"), using an encryption key whose length shall be 256 bits.
 * </pre>
 */
public class EncryptionDictionary {

    /**
     * A code specifying the algorithm to be used in encrypting and decrypting the document:
     * <br>0 - An algorithm that is undocumented. This value shall not be used;
     * <br>1 - (Deprecated in PDF 2.0) The algorithm used to encrypt and decrypt the document shall be the algorithm
     * described in Algorithm 1: Encryption of Data Using the RC4 or AES Algorithms (see 7.6.2, "General Encryption
     * Algorithm"), using an encryption key of length 40 bits;
     * <br>2 - (PDF 1.4; deprecated in PDF 2.0) The algorithm used to encrypt and decrypt the document shall be the algorithm
     * described in Algorithm 1 (see 7.6.2, "General Encryption Algorithm"), using an encryption key whose length shall
     * be given by the Length entry, a multiple of 8 in the range 40 to 128;
     * <br>4 - (PDF 1.5) The encryption algorithm is RC4 or AES, but the Length attribute should be ignored; the bit length
     * that is used in the encryption algorithm is determined by the Length entry in CF;
     * <br>5 - (PDF 1.7) The algorithm used to encrypt and decrypt the document shall be the algorithm described in
     * Algorithm 3.A: Encryption of Data Using the AES-256 Algorithm (see 7.6.4.3.2, "Algorithm 3.A: Encryption of
     * Data Using the AES-256 Algorithm"), using an encryption key of length 256 bits.
     */
    private int version;

    /**
     * The length of the file's encryption key, in bits
     */
    private int keyLength;

    /**
     * (Required) A number specifying which revision of the standard security handler shall be used to interpret this
     * dictionary:
     * <br>2 - (Deprecated in PDF 2.0) RC4 with O and U strings being 32 bytes;
     * <br>3 - (Deprecated in PDF 2.0) RC4 with O and U strings being 32 bytes; allows permissions to be extracted for
     * accessibility;
     * <br>4 - (PDF 1.6) Algorithm 1 and Algorithm 2; enabled support for CF, StmF, and StrF;
     * <br>5 - (PDF 1.7) Algorithm 3.A and Algorithm 2.B;
     * <br>6 - (ISO 32000-2) Algorithm 3.B and Algorithm 2.B.
     */
    private int revision;

    /**
     * The owner key (O entry)
     */
    private byte[] ownerKey;

    /**
     * The user key (U entry)
     */
    private byte[] userKey;

    /**
     * (Required if V is 5) 32-byte string, based on the user password, that shall be used in encrypting the encryption
     * key.
     */
    private byte[] userKeyEntry;

    /**
     * (Required if V is 5) 32-byte string, based on the owner password, that shall be used for encrypting the encryption
     * key.
     */
    private byte[] ownerKeyEntry;

    /**
     * Flags specifying which operations shall be permitted when the document is opened with user access (P entry).
     */
    private int permissions;

    /**
     * (Required if V is 5; PDF 1.6) A 16-byte string, encrypted with the file encryption key, decrypting the Perms
     * entry in the encryption dictionary.
     */
    private byte[] permsEntry;

    /**
     * (PDF 1.5; only if V is 4) A Boolean specifying whether to encrypt all documents metadata. The value of this
     * element, when false, shall define encrypting further documents metadata.
     */
    private boolean encryptMetadata = true;

    /**
     * The method of the standard crypt filter (CFM entry).
     */
    private byte[] cfMethod;

    /**
     * (PDF 1.6) The event to be used to trigger the authorization that is required to access embedded files on the basis
     * of the default crypt filter. DocOpen: Authorization shall be required when a document is opened. EFOpen:
     * Authorization shall be required when an embedded file is opened.
     */
    private byte[] authEvent;

    /**
     * (PDF 1.5) The bit length of the encryption key used for specified crypt filter.
     */
    private int cfLength;

    /**
     * (PDF 1.5) The crypt filter used by default for streams in this document.
     */
    private byte[] stmFilter;

    /**
     * (PDF 1.5) The crypt filter used by default for strings in this document.
     */
    private byte[] strFilter;

    /**
     * @return the ownerKey
     */
    byte[] getOwnerKey() {
        // Returns the stored array itself, not a copy.
        return ownerKey;
    }

    /**
     * @param ownerKey the ownerKey to set
     */
    void setOwnerKey(byte[] ownerKey) {
        // The array is stored by reference; changing it later changes what write emits.
        this.ownerKey = ownerKey;
    }

    void setOwnerKeyEntry(byte[] ownerKeyEntry) {
        this.ownerKeyEntry = ownerKeyEntry;
    }

    void setUserKey(byte[] userKey) {
        this.userKey = userKey;
    }

    void setUserKeyEntry(byte[] userKeyEntry) {
        this.userKeyEntry = userKeyEntry;
    }

    void setPermsEntry(byte[] permsEntry) {
        this.permsEntry = permsEntry;
    }

    /**
     * @return the permissions
     */
    int getPermissions() {
        return permissions;
    }

    /**
     * @param permissions the permissions to set
     */
    void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    /**
     * @return true if the document metadata shall be encrypted or false if not
     */
    boolean getEncryptMetadata() {
        return encryptMetadata;
    }

    /**
     * @param encryptMetadata true if the document metadata shall be encrypted or false if not
     */
    void setEncryptMetadata(boolean encryptMetadata) {
        this.encryptMetadata = encryptMetadata;
    }

    /**
     * write the encryption dictionary
     *
     * @param stream memory stream
     */
    void write(MemoryStream stream) {
        // Always declares the Standard security handler; every other entry below is appended to
        // this one dictionary in a fixed order.
        stream.writeASCII("<< /Filter/Standard");
        if (version == 5) {
            // For version 5 this Length is written whatever keyLength holds; a nonzero keyLength
            // adds another Length entry after V.
            stream.writeASCII("/Length 256"); // specified not in the define table, but it should have a value
        }
        stream.writeASCII("/V ");
        stream.writeIntAsString(version);
        // A keyLength of 0 leaves the Length entry out.
        if (keyLength != 0) {
            stream.writeASCII("/Length ");
            stream.writeIntAsString(keyLength);
        }
        stream.writeASCII("/R ");
        stream.writeIntAsString(revision);
        stream.writeASCII("\n/O ");
        // Owner and user keys are required: unlike the optional entries they are not null-checked,
        // so both must be set before write.
        stream.write(ObjectEncryptor.toHexString(ownerKey, ownerKey.length));
        stream.write(FontUtils.getBytes("\n/U "));
        stream.write(ObjectEncryptor.toHexString(userKey, userKey.length));
        // Perms, OE and UE are written only when set, which their field docs tie to version 5.
        if (permsEntry != null) {
            stream.writeASCII("\n/Perms ");
            stream.write(ObjectEncryptor.toHexString(permsEntry, permsEntry.length));
        }
        if (ownerKeyEntry != null) {
            stream.writeASCII("\n/OE ");
            stream.write(ObjectEncryptor.toHexString(ownerKeyEntry, ownerKeyEntry.length));
        }
        if (userKeyEntry != null) {
            stream.writeASCII("\n/UE ");
            stream.write(ObjectEncryptor.toHexString(userKeyEntry, userKeyEntry.length));
        }
        // The permission flags are written as the int value itself.
        stream.writeASCII("\n/P ");
        stream.writeIntAsString(permissions);
        // The CF dictionary with its single StdCF filter is emitted only when a method is set.
        // CFM, AuthEvent, StmF and StrF are followed directly by the raw bytes with no space, so
        // those bytes must begin with a PDF delimiter such as the slash of a name.
        if (cfMethod != null) {
            stream.writeASCII("\n/CF <</StdCF<<");
            stream.writeASCII("/CFM");
            stream.write(cfMethod);
            if (authEvent != null) {
                stream.writeASCII("/AuthEvent");
                stream.write(authEvent);
            }
            // A cfLength of 0 leaves the filter's Length entry out.
            if (cfLength != 0) {
                stream.writeASCII("/Length ");
                stream.writeIntAsString(cfLength);
            }
            // Closes StdCF and then CF.
            stream.writeASCII(">>>>");
        }
        // StmF and StrF belong to the top-level dictionary, so they are written after CF has been
        // closed.
        if (stmFilter != null) {
            stream.writeASCII("/StmF");
            stream.write(stmFilter);
        }
        if (strFilter != null) {
            stream.writeASCII("/StrF");
            stream.write(strFilter);
        }
        // Only false is written, because encryptMetadata starts as true.
        if (!encryptMetadata) {
            stream.writeASCII("/EncryptMetadata false");
        }
        stream.writeASCII(">>");
    }

    /**
     * @param version the version to set
     */
    void setVersion(int version) {
        this.version = version;
    }

    /**
     * @param revision the revision to set
     */
    void setRevision(int revision) {
        this.revision = revision;
    }

    /**
     * @param keyLength the keyLength to set
     */
    void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    /**
     * @param cfMethod the cfMethod to set
     */
    void setCfMethod(byte[] cfMethod) {
        this.cfMethod = cfMethod;
    }

    /**
     * @param authEvent the authEvent to set
     */
    void setAuthEvent(byte[] authEvent) {
        this.authEvent = authEvent;
    }

    /**
     * @param cfLength the cfLength to set
     */
    void setCfLength(int cfLength) {
        this.cfLength = cfLength;
    }

    /**
     * @param stmFilter the stmFilter to set
     */
    void setStmFilter(byte[] stmFilter) {
        this.stmFilter = stmFilter;
    }

    /**
     * @param strFilter the strFilter to set
     */
    void setStrFilter(byte[] strFilter) {
        this.strFilter = strFilter;
    }
}
