/*
 * Extends Layout with output placed at given x and y positions. Bands, containers, subreports,
 * groups, text boxes and signatures each open with a start call and close with the matching end
 * call. Chunks, boxes, lines, form fields and sort controls are drawn at explicit rectangles
 * between those calls.
 */
package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;

public interface FixedLayout extends Layout
{

    /**
     * Opens a band of the given type, whose columns have the widths in the array; endBand closes
     * it.
     */
    void startBand( int bandType, int[] columnWidths ) throws ReportException;

    void startContainer( int x, int y, int width, int height, int containerFlags, boolean formulaVisible ) throws ReportException;

    void endContainer() throws ReportException;

    void endBand() throws ReportException;

    /**
     * Opens a subreport area at the given rectangle, framed by the adornment; endSubreport closes
     * it.
     */
    void startSubreport( int x, int y, int width, int height, Adornment adornment, String path ) throws ReportException;

    void endSubreport() throws ReportException;

    /**
     * Opens a group at the given level with its header and footer text; unlike most calls here,
     * the matching endGroup throws no ReportException.
     */
    void startGroup( int level, String header, String footer ) throws ReportException;

    void endGroup();

    /**
     * Opens a text box at the given rectangle; the chunks drawn before endTextBox are its content.
     */
    void startTextBox( int x, int y, int width, int height, boolean canGrow, Adornment adornment, int contentAlignment, int alignment, String hyperlink,
                       String bookmark, boolean shrink ) throws ReportException;

    void drawChunk( Chunk chunk, int x, int y, int width ) throws ReportException;

    void endTextBox() throws ReportException;

    void drawBox( final int x, final int y, final int width, final int height, final Adornment adornment, final String hyperlink, final String bookmark,
                  boolean square ) throws ReportException;

    void drawLine( final int x1, final int y1, final int x2, final int y2, final Adornment adornment ) throws ReportException;

    /**
     * Opens an area at the given rectangle for the signature that the certificate info describes;
     * endSignature closes it.
     */
    void startSignature( final int x, final int y, final int width, final int height, final Adornment adornment, final CertificateInfo certificateInfo )
                                                                                                                                                         throws ReportException;

    void endSignature() throws ReportException;

    void drawFormField( final int x, final int y, final int width, final int height, final Adornment adornment, final int fieldType,
                        final String[] options, final FontContext context, final String value ) throws ReportException;

    void drawSorting( final int x, final int y, final int width, final int height, final Adornment adornment, final String fieldName, final String key,
                      final boolean canAdd, final boolean canRemove ) throws ReportException;

}
