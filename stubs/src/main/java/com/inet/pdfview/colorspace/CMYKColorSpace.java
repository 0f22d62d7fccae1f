/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.colorspace;

import java.awt.color.ColorSpace;

/**
 * The DeviceCMYK color space, converted with the simple complement formula.
 */
public class CMYKColorSpace extends ColorSpace {

    private static final long serialVersionUID = 1L;

    /**
     * Create the color space.
     */
    public CMYKColorSpace() {
        super( TYPE_CMYK, 4 );
    }

    @Override
    public float[] toRGB( float[] cmyk ) {
        float k = cmyk[3];
        return new float[] { ( 1 - cmyk[0] ) * ( 1 - k ), ( 1 - cmyk[1] ) * ( 1 - k ), ( 1 - cmyk[2] ) * ( 1 - k ) };
    }

    @Override
    public float[] fromRGB( float[] rgb ) {
        float k = 1 - Math.max( rgb[0], Math.max( rgb[1], rgb[2] ) );
        if( k >= 1 ) {
            return new float[] { 0, 0, 0, 1 };
        }
        return new float[] { ( 1 - rgb[0] - k ) / ( 1 - k ), ( 1 - rgb[1] - k ) / ( 1 - k ), ( 1 - rgb[2] - k ) / ( 1 - k ), k };
    }

    @Override
    public float[] toCIEXYZ( float[] value ) {
        return ColorSpace.getInstance( CS_sRGB ).toCIEXYZ( toRGB( value ) );
    }

    @Override
    public float[] fromCIEXYZ( float[] xyz ) {
        return fromRGB( ColorSpace.getInstance( CS_sRGB ).fromCIEXYZ( xyz ) );
    }
}
