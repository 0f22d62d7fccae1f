package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.PDFPaintedLayout;
import com.inet.report.renderer.pdf.interactive.PDFField;

import java.awt.Rectangle;

/**
 *
 * Paint the bounds of a various interactive element depending on its specific characteristics
 */
public interface IPainter {

    /**
     * Paints interactive elements to the canvas
     * @param page the page to paint
     * @param boundsRect the bounds rect of the field
     * @param adornment the adornment of the field
     * @param field the PDFField
     * @param fontContext the field font settings
     */
    void paint(PDFPaintedLayout page, Rectangle boundsRect, Adornment adornment, PDFField field,FontContext fontContext);

    /**
     * If the state is not a simple one, but an ON or OFF state is needed then this can be set here
     * @param onState the state
     */
    void setState(boolean onState);

}
