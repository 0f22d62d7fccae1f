package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.PDFPaintedLayout;
import com.inet.report.renderer.pdf.interactive.PDFField;

import java.awt.Rectangle;

/**
 *  Paints necessary graphic objects according the features of a list box.
 */
public class ListBoxPainter implements IPainter {

    /**
     * Paints a list box to the canvas
     * 
     * @param canvas the painted page as canvas
     * @param boundsRect the rect of the field to paint into
     * @param adornment the field adornment asociated with the field event
     * @param field the pdf field
     * @param fontContext the font setting attached to the field event
     */
    @Override
    public void paint(PDFPaintedLayout canvas, Rectangle boundsRect, Adornment adornment, PDFField field, FontContext fontContext) {
        // A color of -1 means none, so no fill is drawn.
        if (adornment.getBackColor() != -1) {
            canvas.getCurrentCanvas().fillRect(0, 0, boundsRect.width, boundsRect.height, adornment.getBackColor());
        }
        boolean fill = false;
        int borderColor = adornment.getBorderColor() != -1 ? adornment.getBorderColor() : 0x000000;
        if (adornment.getBorderColor() != -1) {
            // A new adornment is built from the field's line width and border color, so the box
            // does not take the field adornment as a whole.
            Adornment rectAd = new Adornment(1, 1, 1, 1, adornment.getLineWidth(), borderColor, -1, 0, 0, 0, 0);
            // Outline only; the background was already filled above.
            canvas.getCurrentCanvas().drawBox(0, 0, boundsRect.width, boundsRect.height, rectAd, null, null, fill);
        }
    }

    @Override
    public void setState(boolean onState) {
        //no states needed
    }

}
