/*
 * Describes a radial gradient between two circles as a PDF shading dictionary of type 3, using
 * DeviceRGB and extended past both circles. The constructor takes each circle as a center and a
 * radius. writeBody writes the circles into /Coords in that same order, then a fixed domain, then
 * the color function written in place.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * Pdf Radial Shading (Radial Gradient).
 * 
 */
public class PdfRadialShading  extends PdfStreamObject {

    private double startX;

    private double startY;

    private double x1;

    private double y1;

    /**
     * No method here changes domainStart or domainEnd, so /Domain is always written as 0 and 1.
     */
    private double domainStart = 0;

    private double domainEnd = 1;

    private PdfFunction function;

    /**
     * Radius of the starting circle centered at startX, startY; endRadius belongs to the circle at
     * x1, y1.
     */
    private double startRadius;

    private double endRadius;

    /**
     * @param document
     * @param startX
     * @param startY
     * @param startRadius
     * @param x1
     * @param y1
     * @param endRadius
     * @param function
     */
    public PdfRadialShading( PdfDocument document, double startX, double startY, double startRadius, double x1,
                             double y1, double endRadius, PdfFunction function ) {
        super( document, WriteMode.DIRECT );
        this.startX = startX;
        this.startY = startY;
        this.startRadius = startRadius;
        this.x1 = x1;
        this.y1 = y1;
        this.endRadius = endRadius;
        this.function = function;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfStreamObject#writeBody(com.inet.report.util.MemoryStream)
     */
    @Override
    protected void writeBody(MemoryStream out) {
        // shading type 3, Coords, domain and extend true
        out.writeASCII( "  /ShadingType 3\n" );
        out.writeASCII( "  /ColorSpace /DeviceRGB\n" );

        out.writeASCII( "  /Coords [ " );
        out.writeDoubleAsString(startX, 6);
        out.write( ' ' );
        out.writeDoubleAsString(startY, 6);
        out.write( ' ' );
        // Coords for type 3 run x0 y0 r0 x1 y1 r1, so each radius follows its own center. For
        // example, circles (50, 50, 0) and (50, 50, 100) fill outward from one center point.
        out.writeDoubleAsString(startRadius, 6);
        out.write( ' ' );
        out.writeDoubleAsString(x1, 6);
        out.write( ' ' );
        out.writeDoubleAsString(y1, 6);
        out.write( ' ' );
        out.writeDoubleAsString(endRadius, 6);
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
        function.writeTo( out );
    }
}
