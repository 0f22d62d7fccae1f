package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.FixedSink;

/**
 * Layout operation drawing a border or background of a box with the given
 * position and size.
 */
public class BorderElement extends FixedLayoutOperation {

    /**
     * Both the border and the fill are separate flags passed to the sink, so either one can be
     * drawn alone.
     */
    private final boolean  borderEnabled;

    private boolean        fillEnabled;

    private final String   linkTarget;

    private final DocStyle style;

    private final String   url;

    private final int      x;

    private final int      y;

    /**
     * @param x the left x position of the background
     * @param y the top y position of the background
     * @param width the width of the background
     * @param height the height of the background
     * @param style the border style
     * @param url the URL of this text
     * @param linkTarget URL target
     * @param borderEnabled if the border should be drawn
     * @param fillEnabled if the background should be filled
     */
    protected BorderElement( int x, int y, int width, int height, DocStyle style, String url, String linkTarget, boolean borderEnabled, boolean fillEnabled ) {
        // Only subclasses or classes in this package can create instances, because the constructor
        // is protected.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.url = url;
        this.linkTarget = linkTarget;
        this.borderEnabled = borderEnabled;
        this.fillEnabled = fillEnabled;
    }

    /**
     * These are declared after the constructor, but like the other final fields they are assigned
     * there.
     */
    private final int width;

    private final int height;

    /**
     * {@inheritDoc}
     */
    @Override
    void write( FixedSink sink ) throws ReportException {
        // The box is drawn through drawMultilineText, with the link and both flags passed along.
        sink.drawMultilineText( x, y, width, height, style, url, linkTarget, borderEnabled, fillEnabled );
    }
}
