/*
 * Holds the header fields of a CFF font (major and minor version and offset size), passing no
 * reader to the base block.
 */
package com.inet.font.type1.structs;

public class CFFHeader extends DataBlock {

    private int majorVersion;

    private int minorVersion;

    @SuppressWarnings( "unused")
    private int offSize;

    CFFHeader( int offset, int length, int offSize, int majorVersion, int minorVersion )
    {
        super( offset, length, null );
        this.offSize = offSize;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

}
