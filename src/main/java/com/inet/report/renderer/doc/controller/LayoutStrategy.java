package com.inet.report.renderer.doc.controller;

import com.inet.report.AbstractLineElement;
import com.inet.report.Element;
import com.inet.report.Line;
import com.inet.report.ReportException;
import com.inet.report.Subreport;
import com.inet.report.layout.Chunk;
import com.inet.report.renderer.base.ElementState;
import com.inet.report.renderer.base.FieldElementState;
import com.inet.report.renderer.base.PaintLaterState;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.BufferedGraphics2D;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * A class containing the methods that a {@link DocumentReportLayout} may call to influence the order in which the
 * controller will report the various facets of the report layout.   This is  useful if, for example, the report being
 * generated must result in a textual output format that does not support absolute positioning, and so the actual content
 * must be delivered in the order in which it is to appear.  This contract is a subset of the contract found at
 * {@link RendererDocumentDelegate}.
 *
 */

abstract class LayoutStrategy {

    /**
     * Sets the operation list on which operations are to be recorded.
     *
     * @param operationList the operation list on which operations are to be recorded.
     */
    abstract void setOperationList( @Nonnull OperationList operationList );
    /**
     * Called when the finish page method is called.  The default behavior is to call show on the document.
     */
    abstract void finishPageImpl();

    /**
     * Restores the layout to the position that it was in when it generated the supplied save point
     *
     * @param restoreTo the point to which the document is to be retured
     * @throws UnsupportedOperationException if the renderer document does not support this operation.
     */
    abstract void restoreSavePointImpl( RendererDocumentSavePoint restoreTo );

    /**
     * Updates the supplied save point.
     *
     * @param savePoint the point to be updated
     * @throws UnsupportedOperationException if the renderer document does not support this operation.
     */
    abstract void updateSavePointImpl( RendererDocumentSavePoint savePoint );

    /**
     * Signals to the renderer document that the specified section is reset.
     */
    abstract void resetSectionImpl();

    /**
     * The write section method will not be called if this method is active.
     */
    abstract void handleSuppressSection();

    /**
     * Signals to the renderer document that the specified section is to be written at the supplied vertical offset.
     *
     * @param sectionState the state of the section to be printed
     * @param height       of the section to be printed
     */
    abstract void writeSectionImpl( SectionState sectionState, int height );

    /**
     * This method is called when one or more repeatable sections is entered
     * @param sectionState the state of the first section of this type
     * @param sectionNumber the iteration of the section to be drawn
     * @param height the height of the section
     */
    abstract void writeSectionHeader( SectionState sectionState, int sectionNumber, int height );

    /**
     * This method is called right after {@link #writeSectionHeader(SectionState, int, int)} for all elements that
     * should be repeated in a section header.
     *
     * @param top a top offset for the multicolumn start
     * @param htmlOffset an additional offset of the multicolumn start
     * @param width the width of a column
     */
    abstract void startMultiColumnHook( int top, int htmlOffset, int width );

    /**
     * This method is called after all elements that should be repeated in a section header are processed
     */
    abstract void endMultiColumnHook();

    /**
     * This method is called when one or more repeatable sections is entered
     * @param sectionState the state of the first section of this type
     * @param height the height of the section
     */
    abstract void writeSectionFooter( SectionState sectionState, int height );

    /**
     * Writes a solid box.
     *
     * @param x             the x-coordinate
     * @param y             the y-coordinate
     * @param width         the width
     * @param height        the height
     * @param elementState  the state of the element being printed
     * @param drawBorder    indicates whether a border is to be drawn
     * @throws UnsupportedOperationException if the renderer document does not support this operation.
     */
    abstract void writeBox( int x, int y, int width, int height,
                   AbstractLineElement elementState, boolean drawBorder );

    /**
     * Draws a paint later element.  Overriding implementations must ensure that the draw method is called with a
     * {@link java.awt.Graphics2D} object.
     *
     * @param drawable   the drawable for which the draw method will be called.
     * @param x          the left edge of the drawable
     * @param y          the top edge of the drawable
     * @param width      the width of the drawable
     * @param height     the height of the drawable
     * @param templateState the state of element being printed
     * @throws ReportException if the drawable could not be drawn
     * @throws UnsupportedOperationException if the renderer document does not support this operation.
     */
    abstract void writePaintLater(@Nonnull PaintLaterState drawable, int x, int y, int width, int height,
                         @Nonnull AbstractLineElement templateState) throws ReportException;

    /**
     * Writes a straight line with arbitrary size/style/color.
     *
     * @param x1         x-coordinate for the first point
     * @param y1         y-coordinate for the first point
     * @param x2         x-coordinate for the second point
     * @param y2         y-coordinate for the second point
     * @param lineFormat line format
     * @param direction  left to right if true, right to left if false
     * @throws UnsupportedOperationException if the renderer document does not support this operation.
     */
    abstract void writeLine( int x1, int y1, int x2, int y2, @Nonnull Line lineFormat, boolean direction);

    /**
     * Prepare to write a subreport.
     *
     * @param state the subreport's presentation information
     */
    abstract void writeSubreportStart( Subreport state );

    /**
     * Closes the subreport started by writeSubreportStart, using the height it finally took.
     */
    abstract void writeSubreportFinish( int height );

    /**
     * Called when a subreport has to be split across a page break.
     */
    abstract void breakSubreport();

    /**
     * Writes a field.
     * @param elementState the state of the field to write
     * @param width the width to write
     * @param parent An optional parent cell.  If the parent depends on the model -- such as for a Numberfield -- then
     *               the model's size will be altered to release the focus.
     */
    abstract int writeField( FieldElementState elementState, int width, StartCell parent ) throws ReportException;

    /**
     * Writes a text or a field.
     * @param state the text or field elementState.
     * @param width the width to write.
     * @param parent the parent cell (if any)
     * @return the actual number of twips written
     */
    abstract int writeFieldOrText( ElementState<? extends Element> state, int width, StartCell parent ) throws ReportException;

    /**
     * Draws one laid-out text chunk, using the loop count and a horizontal offset within the given
     * width.
     */
    abstract void drawChunk( @Nonnull Chunk chunk, int loop, int xOffset, int width );

    /**
     * The image is given both as an Image and as raw bytes with a name and map, so that writers
     * can use either form.
     */
    abstract void drawImage( Image image, byte[] imageBytes, String imageName, HashMap<String, byte[]> imageMap, Rectangle destArea,
                    Rectangle contentArea, Adornment format, final String link, String anchor);

    /**
     * Ends the current drawing with rendering <code>true</code>.<br>
     *
     * @param x the x-coordinate of the DrawGraphics
     * @param y the y-coordinate of the DrawGraphics
     * @param width the width of the DrawGraphics
     * @param height the heigt of the DrawGraphics
     */
    abstract DrawGraphics drawGraphics( int x, int y, int width, int height,
                Adornment format, BufferedGraphics2D graphics,
                String link, String anchor);

    /**
     * Sets the bounds of an already recorded graphics operation once the element's final height in
     * twips is known.
     */
    abstract void setBounds( @Nonnull DrawGraphics drawGraphics,
                            @Nonnull Element model, int heightInTwips );

    /**
     * Signals the document that it is just about to begin writing a cross-tab.
     */
    abstract void beforeWriteCrossTab();

    /**
     * Signals the document that it has just finished writing a cross-tab.
     */
    abstract void afterWriteCrossTab();
}
