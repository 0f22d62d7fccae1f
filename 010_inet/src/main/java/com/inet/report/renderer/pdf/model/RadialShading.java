/*
 * Writes a PDF radial shading dictionary in the DeviceRGB color space, blending between a start
 * circle and an end circle. The constructor takes the center and radius of each circle plus the
 * color function. writeContent emits the six coordinates, the domain and both extension flags, and
 * then writes the function inline. This class has no setter for the domain, so its domain stays 0
 * to 1.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * Radial Shading (ShadingType 3)
 */
public class RadialShading extends DictionaryObject {

    private double startX;

    private double startY;

    private double endX;

    private double endY;

    private double domainStart = 0;

    private double domainEnd = 1;

    private PdfFunction function;

    private double startRadius;

    private double endRadius;

    /**
     * The arguments give the start circle's center and radius, then the end circle's, in the same
     * order they are written to /Coords.
     */
    public RadialShading( PdfDocument document, double startX, double startY, double startRadius, double endX, double endY, double endRadius, PdfFunction function ) {
        super( document, ObjectKind.DIRECT );
        this.startX = startX;
        this.startY = startY;
        this.startRadius = startRadius;
        this.endX = endX;
        this.endY = endY;
        this.endRadius = endRadius;
        this.function = function;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.DictionaryObject#writeContent(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeContent( MemoryStream stream ) {
        // The coordinates follow in the order x0 y0 r0 x1 y1 r1.
        stream.writeASCII( "  /ShadingType 3\n  /ColorSpace /DeviceRGB\n  /Coords [ " );
        stream.writeDoubleAsString( startX, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( startY, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( startRadius, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( endX, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( endY, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( endRadius, 6 );
        stream.write( ' ' );

        stream.writeASCII( " ]\n  /Domain [" );
        stream.writeDoubleAsString( domainStart, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( domainEnd, 6 );
        stream.write( ' ' );
        stream.writeASCII( "] \n" );
        // Both flags are true, so colors extend beyond the start and end circles instead of
        // stopping at them.
        stream.writeASCII( "  /Extend [ true true ]\n" );
        stream.writeASCII( "  /Function " );
        function.writeObject( stream );
    }

}
