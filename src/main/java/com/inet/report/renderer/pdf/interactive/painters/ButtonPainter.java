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

/**
 * Paints necessary graphic objects according the features of a button.
 */
public class ButtonPainter implements IPainter {

    /**
     * Fallback caption, used when the field has no non-blank second value.
     */
    private static final String BUTTON_CAPTION = "SUBMIT";
    /**
     * Space kept on each side of the caption; 20 twips make one point.
     */
    private static final int PADDING_TWIPS = 20;

    @Override
    public void setState(boolean onState) {
        //no state needed
    }

    /**
     * Paints a button to the canvas
     *
     * @param canvas the painted page as canvas
     * @param fieldSize the rect of the field to paint into
     * @param adornment the field adornment asociated with the field event
     * @param field the pdf field
     * @param fontContext the font setting attached to the field event
     */
    @Override
    public void paint(PDFPaintedLayout canvas, Rectangle fieldSize, Adornment adornment, PDFField field, FontContext fontContext) {
        String[] values = field.getValues();
        // The caption is the second value. An array with fewer than two entries falls back to
        // BUTTON_CAPTION.
        String btnCaption = values.length > 1 ? values[1] : null;
        // something is wrong if there is no caption
        // so show at least a generic one
        if (btnCaption == null || btnCaption.trim().length() == 0) {
            btnCaption = BUTTON_CAPTION;
        }
        // paint background
        if (adornment.getBackColor() != -1) {
            // A color of -1 means none, so nothing is filled.
            canvas.getCurrentCanvas().fillRect(0, 0, fieldSize.width, fieldSize.height, adornment.getBackColor());
        }
        // paint border
        if (adornment.getBorderColor() != -1) {
            canvas.getCurrentCanvas().drawBox(0, 0, fieldSize.width, fieldSize.height, adornment, null, null, false);
        }
        // paint button text
        // resize the font if string is bigger than field
        FontLayout font = fontContext.getFontLayout();
        int stringW = font.stringWidth(btnCaption) + 2 * PADDING_TWIPS;
        int stringH = font.getAscent() + font.getDescent() + 2 * PADDING_TWIPS;
        // Only shrinks: a caption that fits keeps its font size.
        if (stringW > fieldSize.width || stringH > fieldSize.height) {
            //deviation rate for both vertical and horizontal
            float rate = fieldSize.width / (float) stringW;
            float rateH = fieldSize.height / (float) stringH;
            // The smaller ratio keeps both sides inside the field: a 2000x300 field and a 2500x400
            // caption give min(0.8, 0.75) = 0.75, so a 10 pt font becomes 7.5 pt.
            rate = Math.min(rate, rateH);
            //change both java.awt.Font and FontLayout heights
            float fontSize = rate * font.getSizePoints();
            Font newFont = font.getJavaFont().deriveFont(fontSize);
            font = new JavaFontLayout(newFont, font.getName(), (int) fontSize * 20);
            //new w & h
            stringW = font.stringWidth(btnCaption) + 2 * PADDING_TWIPS;
            stringH = font.getAscent() + font.getDescent() + 2 * PADDING_TWIPS;
            //and also new ...
            int color = fontContext.getColor();
            int style = font.getStyle();
            //... font context
            fontContext = new FontContext(font, color, style);
        }
        // Centers the caption. Rounding can still leave it wider than the field, so left is
        // clamped to 0 below; top is not clamped.
        int left = (fieldSize.width - stringW) / 2;
        int top = (fieldSize.height - stringH) / 2 + font.getAscent();
        if (left < 0) {
            left = 0;
        }
        TextChunk tc = new TextChunk(btnCaption, fontContext);
        try {
            canvas.drawChunk(tc, left, top, 0);
        } catch (ReportException ex) {
            // A failed draw is only logged, and the button keeps its background and border without
            // text.
            BaseUtils.printStackTrace(ex);
        }
    }

}
