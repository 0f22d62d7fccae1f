package com.inet.viewer.archive;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * InfoSection contains the information section of the archive.
 * 
 */
public final class InfoSection extends ArchiveSection
{
    /**
     * Head of the info section.
     */
    private final static byte[] MAGIC = "JRA".getBytes();

    /**
     * Name of the section.
     */
    public final static String INFO_SECTION_NAME = "info";

    /**
     * Version of the report engine.
     */
    private String ccVersion;

    /**
     * Version of the archive's format.
     */
    private String archiveVersion;


    /**
     * Creates a new InfoSection with null versions.
     */
    public InfoSection()
    {
        // Both versions stay null until readFrom fills them.
        super( INFO_SECTION_NAME );
    }


    /**
     * Creates the InfoSection with the passed values.
     * 
     * @param ccVersion report engine version
     * @param archiveVersion version of the archives
     */
    public InfoSection( String ccVersion, String archiveVersion )
    {
        super( INFO_SECTION_NAME );
        this.ccVersion = ccVersion;
        this.archiveVersion = archiveVersion;
    }


    /**
     * Returns the version of the report engine.
     * 
     * @return report engine version
     */
    public String getCCVersion()
    {
        return ccVersion;
    }


    /**
     * Returns the archive format version.
     * 
     * @return archive version
     */
    public String getArchiveVersion()
    {
        return archiveVersion;
    }


    /**
     * Writes this class to the passed stream.
     * 
     * @param stream OutputStream to write to
     * @throws IOException if the IOException occurs while writing to the stream
     * @see com.inet.viewer.archive.ArchiveSection#writeTo(java.io.DataOutputStream)
     */
    public void writeTo( DataOutputStream stream ) throws IOException
    {
        // The layout is an int length of 3, the magic bytes, then two writeUTF strings, each with
        // a 2-byte length prefix.
        stream.writeInt( MAGIC.length );
        stream.write( MAGIC );
        stream.writeUTF( ccVersion );
        stream.writeUTF( archiveVersion );
        stream.flush();
    }


    /**
     * Reads the information from the passed Stream
     * 
     * @param stream DataInputStream to read from
     * @throws IOException if an IOException occurs (stream) or the magic ID is invalid.
     * @see com.inet.viewer.archive.ArchiveSection#readFrom(java.io.DataInputStream)
     */
    public void readFrom( DataInputStream stream ) throws IOException
    {
        // read token
        int magicLength = stream.readInt();
        // The length is checked before allocating. A bad value cannot size the array, and indexes
        // 0 to 2 below are guaranteed to exist.
        if( magicLength != MAGIC.length )
        {
            throw new IOException( "Invalid magic ID" );
        }
        byte[] magic = new byte[magicLength];
        stream.read( magic );

        // verify correct start
        if( magic[0] != MAGIC[0] || magic[1] != MAGIC[1] || magic[2] != MAGIC[2] )
        {
            throw new IOException( "Invalid magic ID" );
        }

        // read information
        ccVersion = stream.readUTF();
        archiveVersion = stream.readUTF();
    }

}
