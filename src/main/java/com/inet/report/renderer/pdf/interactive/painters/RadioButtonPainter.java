package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.PDFPaintedLayout;
import com.inet.report.renderer.pdf.interactive.PDFField;

import java.awt.Rectangle;

/**
 * Paints necessary graphic objects according the features of a radio button.
 */
public class RadioButtonPainter implements IPainter {

    /**
     * Fixed circle of 240 twips (12 pt) at the field's origin, independent of boundsRect.
     */
    final static int RADIO_BTN_DIAMETER_TWIPS = 240;
    final static int RADIO_BTN_INTERNAL_DIAMETER_TWIPS = 100;
    
    final static int BACK_COLOR = 0xBFBFBF;
    final static int BORDER_COLOR = 0x000000;
    final static int CIRCLE_COLOR = 0x000000;
    /**
     * Given in points, unlike the twip sizes above.
     */
    final static int LINE_WIDTH_PT = 1;
    private final static int SIZE_CORRECTION = 0;
    
    /**
     * Set through setState before paint. In the off state only the empty circle is painted.
     */
    private boolean isOnState;

    @Override
    public void setState(boolean onState) {
        this.isOnState = onState;
    }

    /**
     * Paints the radio button background and the default circle button in the center
     * 
     * @param canvas the page as canvas
     * @param boundsRect the field rect
     * @param adornment the radio button adornment
     * @param field the pdf field
     * @param fontContext the radio button font context
     */
    @Override
    public void paint(PDFPaintedLayout canvas, Rectangle boundsRect, Adornment adornment, PDFField field, FontContext fontContext) {
        // paint background     
        canvas.getCurrentCanvas().fillOval(0, 0, RADIO_BTN_DIAMETER_TWIPS, RADIO_BTN_DIAMETER_TWIPS, BACK_COLOR);
       
        // paint border
        canvas.getCurrentCanvas().drawOval(0, 0, RADIO_BTN_DIAMETER_TWIPS, RADIO_BTN_DIAMETER_TWIPS, BORDER_COLOR, LINE_WIDTH_PT);
        // paint radio button - center dot
        if (isOnState) {
            // The offset centers the dot: (240 - 100) / 2 = 70 twips on both axes.
            int radioBtnDef = (RADIO_BTN_DIAMETER_TWIPS - RADIO_BTN_INTERNAL_DIAMETER_TWIPS) / 2 + SIZE_CORRECTION;
            //make offset so the dot will be in the center
            int left = radioBtnDef;
            int top = radioBtnDef;
            canvas.getCurrentCanvas().fillOval(left, top, RADIO_BTN_INTERNAL_DIAMETER_TWIPS, RADIO_BTN_INTERNAL_DIAMETER_TWIPS, CIRCLE_COLOR);
        }
    }

}
