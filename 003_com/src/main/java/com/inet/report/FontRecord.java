/*
 * Describes one font and writes it as a binary record of type 0x31. Its length covers a 16-byte
 * fixed part plus the name, at one byte per character, or two when unicode is set. The constructor
 * derives the weight and the record length once. matches compares name, height, attributes, color
 * and charset, so an existing font can be found.
 */
package com.inet.report;

import com.inet.report.util.BinaryWriter;

import java.io.Serializable;

public class FontRecord implements Serializable {
    
    static final long serialVersionUID = 2221331683L;

    static final int FONT_SKIP = 4;

    private String fontName;
    private int fontHeight;
    private int attributes;
    private int color;
    private int weight;
    private int escapement;
    private int charset;
    private int family;

    private int recordLength;

    private static final int UNKNOWN = 0; 

    private int nameLength;
    private boolean unicode;


    public FontRecord( boolean unicode, String name, int height, int attr, int color, int charset ) {
        this.unicode = unicode;
        attributes = 0;
        weight = 400;
        escapement = 0;
        family = 0;
        // Default 0x7FFF stays unless the caller passes a color of zero or more; any negative
        // color keeps the default.
        this.color = 0x7FFF;
        this.fontName = name;
        this.fontHeight = height;
        this.attributes = attr;
        // Bit 0 of attr sets weight to 700; otherwise it stays 400.
        if((attr & 1) != 0) {
            weight = 700;
        }
        // The byte cast keeps only the low eight bits as a signed value, so a charset of 200 is
        // stored as -56.
        this.charset = (byte)charset;
        if(color >= 0) {
            this.color = color;
        }
        nameLength = name.length();
        // The fixed 16 bytes are five shorts, four single bytes and the name-length short.
        // Example: "Arial" has 5 characters, giving 16 + 10 = 26 when unicode and 16 + 5 = 21
        // otherwise.
        recordLength = 16 + (unicode ? nameLength * 2 : nameLength);
    }

    void write( BinaryWriter writer ) {
        writer.writeShort( 0x31 );
        writer.writeShort( recordLength );
        writer.writeShort( fontHeight );
        writer.writeShort( attributes );
        writer.writeShort( color );
        writer.writeShort( weight );
        writer.writeShort( escapement );
        writer.write( charset );
        writer.write( UNKNOWN );
        writer.write( family );
        writer.write( UNKNOWN );
        // The name length sits in the low byte and 0x100 sets the high byte for unicode text, so
        // the length must stay below 256 to leave that flag intact.
        writer.writeShort( nameLength | ( unicode ? 0x100 : 0 ) );
        if( unicode ) {
            for( int i = 0; i < nameLength; i++ ) {
                writer.writeShort( fontName.charAt( i ) );
            }
        } else {
            writer.write( BaseUtils.getBytes( fontName ) );
        }
    }
    /**
     * Sets bit 0x8 when on is true and otherwise returns id unchanged. Example: 3 becomes 11.
     */
    static int withBitFlag(int id, boolean on)
    {
        if(on)
            id |= 0x8;
        return id;
    }

    /**
     * weight, escapement and family are not compared; weight is derived from the attributes
     * anyway.
     */
    boolean matches( String fontName2, int fontHeight2, int attributes2, int color2, int charset2 ) {
        if( fontName.equals( fontName2 ) && fontHeight == fontHeight2 && attributes2 == attributes && color2 == color && charset2 == charset ) {
            return true;
        }
        return false;
    }
}
