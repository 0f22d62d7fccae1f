package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.JavaFontLayout;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.PDFPaintedLayout;
import com.inet.report.renderer.pdf.interactive.PDFField;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;

/**
 * Paints necessary graphic objects according the features of a check box.
 */
public class CheckBoxPainter implements IPainter {

    /**
     * Side of the check square in twips (16 pt). It is drawn at the field's origin whatever the
     * field size.
     */
    private static final int WIDTH_TWIPS = 320;
    private boolean isOnState;
    private static final String ZAPF_FONT_NAME = "ZapfDingbats";

    @Override
    public void setState(boolean onState) {
        this.isOnState = onState;
    }

    /**
     * Paints a check box to the canvas
     *
     * @param canvas the painted page as canvas
     * @param fieldSize the rect of the field to paint into
     * @param adornment the field adornment asociated with the field event
     * @param field the pdf field
     * @param fontContext the font setting attached to the field event
     */
    @Override
    public void paint(PDFPaintedLayout canvas, Rectangle fieldSize, Adornment adornment, PDFField field, FontContext fontContext) {
        // paint border
        canvas.getCurrentCanvas().drawBox(0, 0, fieldSize.width, fieldSize.height, adornment, null, null, false);
        //paint check box rect
        Adornment b = new Adornment(1, 1, 1, 1, 20, 0, 0xBFBFBF, false, 0, 0, 0);
        // The check square has a fixed size and does not follow fieldSize.
        canvas.getCurrentCanvas().drawBox(0, 0, WIDTH_TWIPS, WIDTH_TWIPS, b, null, null, false);
        // paint check symbol
        if (isOnState) {
            String text = "4"; // check mark in ZapfDingbats
            int color = 0;
            int STYLE_PLAIN = 0;
            int SIZE = 12;
            Font f = new Font(ZAPF_FONT_NAME, STYLE_PLAIN, SIZE);
            // The Java font takes points and the layout takes twips: 12 pt is 240 twips.
            FontLayout font = new JavaFontLayout(f, ZAPF_FONT_NAME, SIZE * 20);
            // Centers the ascent in the square, then raises it one point. With an ascent of 200
            // twips: 200 + (320 - 200) / 2 - 20 = 240.
            int top = font.getAscent() + (WIDTH_TWIPS - font.getAscent()) / 2 - 20;
            //autocenter the text in the checkbox
            int stringW = (int) f.getStringBounds(text, new FontRenderContext(null, true, true)).getWidth() * 20;
            // The extra 4 points (80 twips) move the mark left of the exact center.
            int left = (WIDTH_TWIPS - stringW - 4 * 20) / 2;
            FontContext checkContext = new FontContext(font, color, STYLE_PLAIN);
            TextChunk tc = new TextChunk(text, checkContext);
            try {
                canvas.drawChunk(tc, left, top, 0);
            } catch (ReportException ex) {
                // Only logged; the square stays empty.
                BaseUtils.printStackTrace(ex);
            }
        }
    }

}
