/*
 * Writes a PDF axial shading dictionary in the DeviceRGB color space, whose color gradient runs
 * along the line from the start point to the end point. The constructor fixes both points and the
 * color function, and setDomain may change the parameter range. writeContent then emits the
 * coordinates, the domain and the extension flags, and finally writes the function object inline.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * Axial Shading (ShadingType 2)
 */
public class AxialShading extends DictionaryObject {

    private double startX;

    private double startY;

    private double endX;

    private double endY;

    /**
     * The domain defaults to 0 to 1 and is the parameter range fed to the function along the axis;
     * setDomain replaces both ends together.
     */
    private double domainStart = 0;

    private double domainEnd = 1;

    private PdfFunction function;

    public AxialShading( PdfDocument document, double sx, double sy, double ex, double ey, PdfFunction function ) {
        super( document, ObjectKind.DIRECT );
        this.startX = sx;
        this.startY = sy;
        this.endX = ex;
        this.endY = ey;
        this.function = function;
    }

    public void setDomain( double ds, double de ) {
        this.domainStart = ds;
        this.domainEnd = de;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.DictionaryObject#writeContent(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeContent( MemoryStream stream ) {
        // The coordinates follow in the order x0 y0 x1 y1, start point first.
        stream.writeASCII( "  /ShadingType 2\n  /ColorSpace /DeviceRGB\n  /Coords [ " );
        stream.writeDoubleAsString( startX, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( startY, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( endX, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( endY, 6 );
        stream.write( ' ' );

        stream.writeASCII( " ]\n  /Domain [" );
        stream.writeDoubleAsString( domainStart, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( domainEnd, 6 );
        stream.write( ' ' );
        stream.writeASCII( "] \n" );
        // Both extend flags are true, so the end colors continue past the start and end points
        // instead of leaving those areas unpainted.
        stream.writeASCII( "  /Extend [ true true ]\n" );
        stream.writeASCII( "  /Function " );
        function.writeObject( stream );
    }

}
