package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.PDFPaintedLayout;
import com.inet.report.renderer.pdf.interactive.PDFField;
import com.inet.report.renderer.pdf.model.PDFStream;

import java.awt.Rectangle;

/**
 * Paints necessary graphic objects according the features of a text box.
 */
public class TextBoxPainter implements IPainter {

    /**
     * Paints the border of the text box
     * 
     * @param canvas the page as canvas
     * @param boundsRect the field rect
     * @param adornment the text box adornment
     * @param field the pdf field
     * @param fontContext the text box font context
     */
    @Override
    public void paint(PDFPaintedLayout canvas, Rectangle boundsRect, Adornment adornment, PDFField field, FontContext fontContext) {
        // Outline only; the background comes from fillRect.
        boolean fill = false;
        if (adornment.getBackColor() != -1) {
            canvas.getCurrentCanvas().fillRect(0, 0, boundsRect.width, boundsRect.height, adornment.getBackColor());
        }
        if (adornment.getBorderColor() != -1) {
            canvas.getCurrentCanvas().drawBox(0, 0, boundsRect.width, boundsRect.height, adornment, null, null, fill);
        }
        //write an empty text block in marked content
        PDFStream pdfStream = canvas.getCurrentCanvas().getStream();
        // The empty BT/ET pair draws nothing. The saved graphics state is restored, and each begin
        // is closed in reverse order, as PDF requires.
        pdfStream.writeBeginMarkedContent();
        pdfStream.writePushGraphicsState();
        pdfStream.writeTextBegin();
        pdfStream.writeTextEnd();
        pdfStream.writePopGraphicsState();
        pdfStream.writeEndMarkedContent();
    }

    /**
     * A text box has no on/off state.
     */
    @Override
    public void setState(boolean onState) {
        //no states needed
    }

}
