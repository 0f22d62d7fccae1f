package com.inet.report.renderer.doc;

import com.inet.report.ReportException;

import java.awt.Insets;

/**
 * A renderer interface for content box objects like shapes and images.
 */
public interface ObjectRenderer
{

    /**
     * Writes a path of lines/curves.
     *
     * @param left the left x position
     * @param top the top y position
     * @param pts points coordinates
     * @param tps point type
     * @param background the cell background definition
     * @param bookmark the bookmark key
     * @param href the hyperlink key
     * @throws ReportException when something write wrong.
     */
    void drawPolygon( int left, int top, int[] pts, int[] tps, CellBorder background, String bookmark, String href ) throws ReportException;

    /**
     * Starts a new layer.
     *
     * @throws ReportException when something write wrong.
     */
    void beginLayer() throws ReportException;

    /**
     * Draw an element.
     *
     * @param left the left x position
     * @param top the top y position
     * @param width the width
     * @param height the height
     * @param style the frame style definition
     * @param border a static frame border
     * @param filled filling data
     * @param imagePixelWidth pixel width
     * @param imagePixelHeight pixel height
     * @param tempFile vector content
     * @param alternateText the alternate text
     * @throws ReportException if an error can not be resolved
     */
    void drawBox( int left, int top, int width, int height, AdornedCell style, CellBorder border, Insets filled, int imagePixelWidth, int imagePixelHeight, String tempFile, String alternateText ) throws ReportException;

    /**
     * Ends the current layer.
     *
     * @throws ReportException when something write wrong.
     */
    void endLayer() throws ReportException;

    /**
     * Beginning an annotation layer. Commit with endAnnotation()
     * 
     * @throws ReportException when something write wrong.
     */
    void beginAnnotation() throws ReportException;

    /**
     * Ends the annotation layer.
     * 
     * @throws ReportException when something write wrong.
     */
    void endAnnotation() throws ReportException;

}
