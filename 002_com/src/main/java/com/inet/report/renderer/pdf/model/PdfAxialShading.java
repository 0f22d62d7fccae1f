/*
 * Describes a linear gradient as a PDF shading dictionary of type 2. The constructor fixes the
 * start point, end point and color function, and setDomain may replace the default parameter range
 * 0 to 1. writeBody then writes the keys in order, ending with the function written in place after
 * /Function. Colors are always given in DeviceRGB, and the gradient is extended past both end
 * points.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * Pdf Axial Shading (Linear Gradient).
 * 
 */
public class PdfAxialShading extends PdfStreamObject {

    private double startX;

    private double startY;

    /**
     * End point of the gradient axis, paired with the start point startX, startY; together they go
     * into /Coords as x0 y0 x1 y1.
     */
    private double x1;

    private double y1;

    // default domain: 0 1
    private double domainStart = 0;

    private double domainEnd = 1;

    private PdfFunction function;

    /**
     * @param document
     * @param startX
     * @param startY
     * @param x1
     * @param y1
     * @param function
     */
    public PdfAxialShading( PdfDocument document, double startX, double startY, double x1, double y1,
                            PdfFunction function ) {
        super( document, WriteMode.DIRECT );
        this.startX = startX;
        this.startY = startY;
        this.x1 = x1;
        this.y1 = y1;
        this.function = function;
    }

    /**
     * @param domainStart
     * @param domainEnd
     */
    public void setDomain( double domainStart, double domainEnd ) {
        // Written into /Domain exactly as given, with no ordering or range check.
        this.domainStart = domainStart;
        this.domainEnd = domainEnd;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfStreamObject#writeBody(com.inet.report.util.MemoryStream)
     */
    @Override
    protected void writeBody(MemoryStream out) {

        // shading type 2, Coords, domain and extend true
        out.writeASCII( "  /ShadingType 2\n" );
        out.writeASCII( "  /ColorSpace /DeviceRGB\n" );

        out.writeASCII( "  /Coords [ " );
        out.writeDoubleAsString(startX, 6);
        out.write( ' ' );
        out.writeDoubleAsString(startY, 6);
        out.write( ' ' );
        out.writeDoubleAsString(x1, 6);
        out.write( ' ' );
        out.writeDoubleAsString(y1, 6);
        out.write( ' ' );
        out.writeASCII( " ]\n" );

        out.writeASCII( "  /Domain [" );
        out.writeDoubleAsString(domainStart, 6);
        out.write( ' ' );
        out.writeDoubleAsString(domainEnd, 6);
        out.write( ' ' );
        out.writeASCII( "] \n" );

        out.writeASCII( "  /Extend [ true true ]\n" );

        // function
        out.writeASCII( "  /Function " );
        // The function is written unconditionally, so a null function makes writing fail with a
        // NullPointerException.
        function.writeTo( out );
    }

}
