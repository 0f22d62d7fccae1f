package com.inet.viewer.archive;

import com.inet.viewer.RenderData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.Adler32;

/**
 * FontSection contains the fonts of a report.
 */
public final class FontSection extends ArchiveSection
{

    /**
     * name of the section.
     */
    public final static String FONT_SECTION_NAME = "fonts";

    /**
     * List of fonts.
     */
    private ArrayList fontList;


    /**
     * Creates a new empty FontSection
     */
    public FontSection()
    {
        // fontList stays unset until readFrom fills it.
        super( FONT_SECTION_NAME );
    }


    /**
     * Creates the FontSection from the passed RenderData. Only font ids &lt;= fontRecordCount are
     * loaded.
     *
     * @param progress RenderData to copy
     * @param fontRecordCount limit number of fonts
     */
    public FontSection( RenderData progress, int fontRecordCount )
    {
        super( FONT_SECTION_NAME );
        fontList = new ArrayList();
        loadFonts( progress, fontRecordCount );
    }


    /**
     * Loads the fonts
     * 
     * @param progress RenderData
     * @param fontRecordCount font record count.
     */
    private void loadFonts( RenderData progress, int fontRecordCount )
    {
        byte[] fontData;
        long fontChecksum;

        // we don't have to load any data if we have no fonts
        if( fontRecordCount == -1 )
        {
            // -1 comes from a scan that found no page item using a font, so no font is fetched.
            return;
        }

        fontChecksum = -1;
        // Font ids start at 1; i is incremented inside the getFontData call.
        for( int i = 1; i <= fontRecordCount; )
        {
            // load font data
            fontData = progress.getFontData( i++ );
            if( fontData == null )
            {
                // A null result ends loading; ids after it are not stored.
                break;
            }

            // stop when the same font data is returned twice in a row
            Adler32 checksum = new Adler32();
            checksum.update( fontData );
            long curValue = checksum.getValue();
            // Identical consecutive data ends the list. For example, if id 3 returns the same
            // bytes as id 2, only fonts 1 and 2 are kept.
            if( fontChecksum != -1 && fontChecksum == curValue )
            {
                break;
            }
            fontChecksum = curValue;

            // store font
            fontList.add( fontData );
        }
    }


    /**
     * Returns the number of fonts loaded for this section
     *
     * @return number of fonts
     */
    public int getFontCount()
    {
        return fontList.size();
    }


    /**
     * Returns the data of the font with the passed ID.
     *
     * @param fontID id of the requested font
     * @return font data
     */
    public byte[] getFontData( int fontID )
    {
        // Ids start at 1, so id 1 is index 0. Range checks are done by the caller.
        return (byte[])fontList.get( fontID - 1 );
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
        int size = fontList.size();
        // The layout is a big-endian count, then a length and the raw bytes for each font;
        // readFrom expects the same order.
        stream.writeInt( size );
        for( int i = 0; i < size; i++ )
        {
            byte[] fontData = (byte[])fontList.get( i );
            stream.writeInt( fontData.length );
            stream.write( fontData );
        }
        stream.flush();
    }


    /**
     * Reads all fonts from the passed Stream
     *
     * @param stream DataInputStream to read from
     * @throws IOException if an IOException occurs (stream).
     * @see com.inet.viewer.archive.ArchiveSection#readFrom(java.io.DataInputStream)
     */
    public void readFrom( DataInputStream stream ) throws IOException
    {
        fontList = new ArrayList();
        int size = stream.readInt();
        for( int i = 0; i < size; i++ )
        {
            int len = stream.readInt();
            // Negative lengths are rejected because copy treats -1 as "copy all" and would
            // otherwise run past this font.
            if( len < 0 )
            {
                throw new IOException( "Invalid font data length: " + len );
            }
            ByteArrayOutputStream fontData = new ByteArrayOutputStream();
            // copy stops early at the end of the stream, so a truncated entry yields shorter data
            // without an error.
            new StreamCopier( stream, fontData ).copy( len );
            byte[] data = fontData.toByteArray();
            fontList.add( data );
        }
    }

}
