package com.inet.pdfc.print.impl;

import com.inet.report.renderer.pdf.GraphicsPDF;
import com.inet.shared.utils.LayerGraphics2D;

import java.awt.Graphics2D;

/**
 * The graphics that {@link PrintToDocument} hands the comparison painter for a page of the document: all drawing goes to
 * the page's graphics, transparency layers of the compared pages are painted into images on it. Written from its
 * callers: it stands nowhere.
 */
class PdfGraphicsAdapter extends LayerGraphics2D
{
    /**
     * @param graphics the graphics of a PDF page
     */
    PdfGraphicsAdapter( GraphicsPDF graphics )
    {
        setGraphics( graphics );
    }

    /**
     * @param graphics the graphics of a page of another document format
     * @return the graphics for the painter
     */
    static Graphics2D wrap( Graphics2D graphics )
    {
        LayerGraphics2D adapter = new LayerGraphics2D();
        adapter.setGraphics( graphics );
        return adapter;
    }
}
