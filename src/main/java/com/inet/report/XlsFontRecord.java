package com.inet.report;

import com.inet.report.util.MemoryStream;

import java.io.Serializable;

/**
 * A FONT record of an Excel workbook stream.
 */
public class XlsFontRecord implements Serializable
{
    private boolean unicode;

    private String fontName;

    private int    charCount;

    private int    height;

    private int    options;

    /**
     * Colour index, 0x7fff if no colour is given.
     */
    private int colorIndex = 0x7fff;

    private int weight = 400;

    private int escapement = 0;

    private int underline = 0;

    private int family = 0;

    private int recordSize;

    /**
     * Creates a font record.
     */
    public XlsFontRecord( boolean unicode, String fontName, int height, int options, int color, int underline )
    {
        this.unicode = unicode;
        this.fontName = fontName;
        this.height = height;
        this.options = options;
        // Bit 0 of the options selects weight 700; otherwise the default of 400 stays.
        if( ( options & 1 ) != 0 )
        {
            weight = 700;
        }
        // Only the low 8 bits are kept, because writeTo emits underline as a single byte.
        this.underline = (byte)underline;
        if( color >= 0 )
        {
            this.colorIndex = color;
        }
        charCount = fontName.length(); // amount of characters
        // The fixed part of the record is 16 bytes, followed by the name: one byte per character,
        // or two bytes when unicode. For example, "Arial" gives 16 + 5 = 21, or 16 + 10 = 26 when
        // unicode.
        recordSize = 16 + ( unicode ? charCount * 2 : charCount );
    }

    // Writes the record id and size, followed by height, option flags, colour index, weight,
    // escapement, underline, family and the font name.
    void writeTo( MemoryStream buffer )
    {
        buffer.writeShort( BiffRecords.BIFF_FONT ); // FONT record id
        buffer.writeShort( recordSize );
        buffer.writeShort( height );
        buffer.writeShort( options );
        buffer.writeShort( colorIndex );
        buffer.writeShort( weight );
        buffer.writeShort( escapement );
        buffer.write( underline );
        buffer.write( 0 );
        buffer.write( family );
        buffer.write( 0 );
        // The character count goes in the low byte and 0x01 in the high byte when unicode, otherwise
        // 0x00. For example, 5 unicode characters give 0x105.
        buffer.writeShort( charCount | ( unicode ? 0x100 : 0 ) );
        if( unicode )
        {
            for( int i = 0; i < charCount; i++ )
            {
                buffer.writeShort( fontName.charAt( i ) );
            }
        }
        else
        {
            buffer.write( BaseUtils.getBytes( fontName ) );
        }
    }

    /**
     * Sets the flag 0x08 in the given value if attr is true.
     * 
     * @param family the value to change
     * @param attr whether the flag is set
     * @return the resulting value
     */
    static int applyFlag( int family, boolean attr )
    {
        if( attr )
        {
            family |= 8;
        }
        return family;
    }

    /**
     * A record matches only when the name, height, options, colour index and underline all equal
     * the given values.
     */
    boolean matches( String fontName, int fontSize, int fontStyle, int colorIndex, int fontFamily )
    {
        if( this.fontName.equals( fontName ) && height == fontSize && this.options == fontStyle
            && this.colorIndex == colorIndex && underline == fontFamily )
        {
            return true;
        }
        return false;
    }

}
