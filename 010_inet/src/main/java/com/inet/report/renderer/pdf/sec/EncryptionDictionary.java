/*
 * Holds the entries of a PDF standard-security encryption dictionary and serializes them with
 * writeDictionary into a MemoryStream as one "<< ... >>" dictionary. The entries are filled
 * through package-private setters. Only writeDictionary reads most fields; getters exist for the
 * owner key, permissions and metadata flag. The owner and user keys must be set before writing,
 * while every other entry is optional and is left out when null or zero.
 */
package com.inet.report.renderer.pdf.sec;

import com.inet.font.FontUtils;
import com.inet.shared.utils.MemoryStream;

public class EncryptionDictionary {

    private int           version;
    private int           keyLength;
    private int           revision;
    private byte[]        ownerKey; //O
    private byte[]        userKey; //U
    private byte[]        userEncryptionKey; //UE
    private byte[]        ownerEncryptionKey; //OE
    private int           permissions; //P
    private byte[]        perms; //Encrypted permissions flags
    /**
     * Defaults to true, so writeDictionary emits nothing for it unless setEncryptMetadata(false)
     * was called.
     */
    private boolean       encryptMetadata = true;
    private byte[]        stdCfCfm;
    private byte[]        authEvent;
    /**
     * Zero means no /Length inside the crypt filter; it is written only when stdCfCfm is set.
     */
    private int           cfLength;
    private byte[]        stmF;
    private byte[]        strF;

    /**
     * @return encrypted key of owner
     */
    byte[] getOwnerKey() {
        return ownerKey;
    }

    /**
     * @param ownerKey encrypted key of owner
     */
    void setOwnerKey( byte[] ownerKey ) {
        this.ownerKey = ownerKey;
    }

    /**
     * @param ownerInternalKey encrypted file key for owner
     */
    void setOwnerEncryptionKey( byte[] ownerInternalKey ) {
        this.ownerEncryptionKey = ownerInternalKey;
    }

    /**
     * @param userKey encrypted key of user
     */
    void setUserKey( byte[] userKey ) {
        this.userKey = userKey;
    }

    /**
     * @param userKey encrypted file key for user
     */
    void setUserEncryptionKey( byte[] userKey ) {
        this.userEncryptionKey = userKey;
    }
    
    void setPerms( byte[] perms ) {
        this.perms = perms;
    }

    /**
     * @return permission flag
     */
    int getPermissions() {
        return permissions;
    }

    /**
     * @param permissions permission flag
     */
    void setPermissions( int permissions ) {
        this.permissions = permissions;
    }

    /**
     * @return are metadata should be encrypted or not
     */
    boolean isEncryptMetadata() {
        return encryptMetadata;
    }

    /**
     * @param encryptMetadata are metadata encrypted or not
     */
    void setEncryptMetadata( boolean encryptMetadata ) {
        this.encryptMetadata = encryptMetadata;
    }

    /**
     * Appends entries in a fixed order: filter, version, lengths and revision; then O and U and
     * the optional Perms, OE and UE; then P, the crypt filter block, the stream and string
     * filters, and the metadata flag.
     */
    void writeDictionary( MemoryStream stream ) {
        stream.writeASCII( "<< /Filter/Standard" );
        // For version 5 a fixed /Length 256 is written first; a nonzero keyLength still adds its
        // own /Length entry after /V.
        if (version == 5) {
            stream.writeASCII("/Length 256");
        }
        stream.writeASCII( "/V " );
        stream.writeIntAsString( version );
        if(keyLength != 0) {
            stream.writeASCII( "/Length " );
            stream.writeIntAsString( keyLength );
        }
        stream.writeASCII( "/R " );
        stream.writeIntAsString( revision );
        stream.writeASCII( "\n/O " );
        // ownerKey and userKey are dereferenced without a null check, so writing before both
        // setters have run throws NullPointerException.
        stream.write( FormulaEvalHelper.toPdfString(ownerKey, ownerKey.length ) );
        stream.write(FontUtils.getBytes("\n/U "));
        stream.write( FormulaEvalHelper.toPdfString(userKey, userKey.length ) );
        // Perms, OE and UE appear only when set, so leaving these fields null omits them from the
        // dictionary.
        if (perms != null) {
            stream.writeASCII( "\n/Perms " );
            stream.write( FormulaEvalHelper.toPdfString(perms, perms.length ) );
        }
        if (ownerEncryptionKey != null) {
            stream.writeASCII( "\n/OE " );
            stream.write( FormulaEvalHelper.toPdfString(ownerEncryptionKey, ownerEncryptionKey.length ) );
        }
        if (userEncryptionKey != null) {
            stream.writeASCII( "\n/UE " );
            stream.write( FormulaEvalHelper.toPdfString(userEncryptionKey, userEncryptionKey.length ) );
        }
        stream.writeASCII( "\n/P " );
        // Written as a signed decimal; a value from PermissionFlags has its high bits set and so
        // prints negative, e.g. -3904 when no right is granted.
        stream.writeIntAsString( permissions );
        // The whole /CF block depends on stdCfCfm; authEvent and cfLength are ignored when it is
        // null, even if they were set.
        if(stdCfCfm != null)
        {
            stream.writeASCII( "\n/CF <</StdCF<<" );
            stream.writeASCII( "/CFM" );
            // These byte values are written exactly as given right after their key, with no
            // separator added, so they must form the complete value token.
            stream.write(stdCfCfm);
            if (authEvent != null) {
                stream.writeASCII( "/AuthEvent" );
                stream.write(authEvent);
            }
            if (cfLength != 0) {
                stream.writeASCII( "/Length " );
                stream.writeIntAsString( cfLength );
            }
            stream.writeASCII( ">>>>" );
        }
        if (stmF != null) {
            stream.writeASCII("/StmF");
            stream.write(stmF);
        }
        if (strF != null) {
            stream.writeASCII("/StrF");
            stream.write(strF);
        }
        // Only false is written, since an absent /EncryptMetadata entry means true in PDF.
        if (!encryptMetadata) {
            stream.writeASCII("/EncryptMetadata false");
        }
        stream.writeASCII( ">>" );
    }

    void setVersion( int version ) {
        this.version = version;
    }

    void setRevision( int revision ) {
        this.revision = revision;
    }

    void setKeyLength( int keyLength ) {
        this.keyLength = keyLength;
    }

    void setStdCfCfm( byte[] cfmName ) {
        this.stdCfCfm = cfmName;
    }


    void setAuthEvent( byte[] authEvent ) {
        this.authEvent = authEvent;
    }


    void setCfLength( int cfLength ) {
        this.cfLength = cfLength;
    }

    void setStmF( byte[] stmfName ) {
        this.stmF = stmfName;
    }

    void setStrF( byte[] strfName ) {
        this.strF = strfName;
    }
}
