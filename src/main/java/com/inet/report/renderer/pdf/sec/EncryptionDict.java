package com.inet.report.renderer.pdf.sec;

import com.inet.report.config.font.FontUtils;
import com.inet.report.util.MemoryStream;

/**
 * Holds Encryption Dictionary properties.
 */

public class EncryptionDict {
    /** The Document { O-Entry } in the Encryption Dictionary. */
    private byte[] oEntry;

    private int algVersion;

    private int keyLength;

    private int secHandlerRevision;

    /** The Document{ U-Entry } in the Encryption Dictionary. */
    private byte[] uEntry;

    /** The Document{ UE-Entry } in the Encryption Dictionary. */
    private byte[] ueEntry;

    /** The Document{ OE-Entry } in the Encryption Dictionary. */
    private byte[] oeEntry;

    /** The { P-Entry } in the Encryption Dictionary. */
    private int permFlag;

    private byte[] permissions;

    /**
     * Specifies whether metadata should be encrypted.
     */
    private boolean encryptMetaData = true;

    private byte[] cfmEntry;

    private byte[] authEvent;

    private int lengthBytesEntry;

    private byte[] stmFEntry;

    private byte[] strFEntry;

    /**
     * Getter.
     * @return the o entry.
     */
    byte[] getOEntry() {
        return oEntry;
    }

    /**
     * Sets the O-Entry.
     * @param oEntryNew
     *            the value of the O-Entry.
     */
    void setOEntry( final byte[] oEntryNew )
    {
        this.oEntry = oEntryNew;
    }

    /**
     * Getter.
     * @return the o e entry.
     */
    byte[] getOeEntry() {
        return oeEntry;
    }

    /**
     * Sets the OE-Entry.
     * @param oeEntryNew
     *            the value of the OE-Entry.
     */
    void setOeEntry( final byte[] oeEntryNew )
    {
        this.oeEntry = oeEntryNew;
    }

    /**
     * Getter.
     * @return the u entry.
     */
    byte[] getUEntry() {
        return uEntry;
    }

    /**
     * Sets the U-Entry.
     * @param uEntryNew
     *            the value of the U-Entry.
     */
    void setUEntry( final byte[] uEntryNew )
    {
        this.uEntry = uEntryNew;
    }

    /**
     * Getter.
     * @return the u e entry.
     */
    byte[] getUeEntry() {
        return ueEntry;
    }

    /**
     * Sets the UE-Entry.
     * @param ueEntryNew
     *            the value of the UE-Entry.
     */
    void setUeEntry( final byte[] ueEntryNew )
    {
        this.ueEntry = ueEntryNew;
    }

    /**
     * Sets permissions.
     * @param permissionsNew
     *            the new permissions.
     */
    void setPermissions( final byte[] permissionsNew )
    {
        this.permissions = permissionsNew;
    }

    /**
     * Getter.
     * <p>
     * Returns a integer containing the permissions that are allowed with the encrypted document.
     * </p>
     * @return the permissions flags.
     */
    int getPermFlag() {
        return permFlag;
    }

    /**
     * Sets the P-Entry of the encryption dictionary.
     * @param permFlagNew
     *            The permission flags.
     */
    void setPermFlag( final int permFlagNew )
    {
        this.permFlag = permFlagNew;
    }

    /**
     * Setter.
     * @param val
     *            the value to set.
     */
    void setEncryptMetaData( final boolean val )
    {
        encryptMetaData = val;
    }

    /**
     * Getter.
     * @return true if the metadata should be encrypted, false otherwise.
     */
    boolean isEncryptMetaData() {
        return encryptMetaData;
    }

    /**
     * @param stream the stream
     */
    void write( MemoryStream stream )
    {
        stream.writeASCII("<< /Filter/Standard");

        if( algVersion == 5 )
        {
            stream.writeASCII("/Length 256");
        }

        stream.writeASCII("/V ");
        stream.writeIntAsString(algVersion);

        if( keyLength != 0 )
        {
            stream.writeASCII("/Length ");
            stream.writeIntAsString(keyLength);
        }

        stream.writeASCII("/R ");
        stream.writeIntAsString(secHandlerRevision);

        stream.writeASCII("\n/O ");
        stream.write(CryptUtils.makeEscapedStringHex(oEntry, oEntry.length));

        stream.write(FontUtils.getBytes("\n/U "));
        stream.write(CryptUtils.makeEscapedStringHex(uEntry, uEntry.length));

        if( permissions != null )
        {
            stream.writeASCII("\n/Perms ");
            stream.write(CryptUtils.makeEscapedStringHex(permissions, permissions.length)); // encode in Hex
        }

        if( oeEntry != null )
        {
            stream.writeASCII("\n/OE ");
            stream.write(CryptUtils.makeEscapedStringHex(oeEntry, oeEntry.length)); // encode in Hex
        }

        if( ueEntry != null )
        {
            stream.writeASCII("\n/UE ");
            stream.write(CryptUtils.makeEscapedStringHex(ueEntry, ueEntry.length)); // encode in Hex
        }

        stream.writeASCII("\n/P ");
        stream.writeIntAsString(permFlag);

        if( cfmEntry != null )
        {
            stream.writeASCII("\n/CF <</StdCF<<");

            stream.writeASCII("/CFM");
            stream.write(cfmEntry);

            if( authEvent != null )
            {
                stream.writeASCII("/AuthEvent");
                stream.write(authEvent);
            }

            if( lengthBytesEntry != 0 )
            {
                stream.writeASCII("/Length ");
                stream.writeIntAsString(lengthBytesEntry);
            }
            stream.writeASCII(">>>>");

        }

        if( stmFEntry != null )
        {
            stream.writeASCII("/StmF");
            stream.write(stmFEntry);

        }

        if( strFEntry != null )
        {
            stream.writeASCII("/StrF");
            stream.write(strFEntry);
        }

        if( !encryptMetaData )
        {
            stream.writeASCII("/EncryptMetadata false");
        }

        stream.writeASCII(">>");
    }

    void setAlgVersion( final int algVersion ) {
        this.algVersion = algVersion;
    }

    void setHandlerRevision( final int secHandlerRevision ) {
        this.secHandlerRevision = secHandlerRevision;
    }

    void setKeyLength( final int keyLength ) {
        this.keyLength = keyLength;
    }

    void setCfmEntry( final byte[] cfmEntry ) {
        this.cfmEntry = cfmEntry;
    }

    void setAuthEvent( final byte[] authEvent ) {
        this.authEvent = authEvent;
    }

    void setLengthBytesEntry( final int lengthBytesEntry ) {
        this.lengthBytesEntry = lengthBytesEntry;
    }

    void setStmFEntry( final byte[] stmFEntry ) {
        this.stmFEntry = stmFEntry;
    }

    void setStrFEntry( final byte[] strFEntry ) {
        this.strFEntry = strFEntry;
    }


}
