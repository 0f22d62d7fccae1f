package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.model.PDFAnnotation;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.util.MemoryStream;

/**
 * A widget annotation of an interactive form field.
 */
public class PDFWidgetAnnotation extends PDFAnnotation {

    /**
     * Always null: the constructor ignores its adornment argument and no setter assigns it.
     */
    private Adornment adornment;
    private FontContext fontContext;
    /**
     * Gray levels for the one-element /BG and /BC arrays, which PDF reads as DeviceGray: 1 gives a
     * white background, 0 a black border.
     */
    private float bgColorVal = 1f;
    private float bcColorVal = 0f;
    /**
     * When false, an empty /MK dictionary is written and no border or background color is set.
     */
    private boolean overrideAdobeBgSettings = true;

    /**
     * create a new widget annotation
     *
     * @param context the context of the document
     * @param left position of the widget
     * @param top position of the widget
     * @param width width of the widget
     * @param height height of the widget
     * @param adornment the adornment of this widget. Actually not used atm
     * @param fontContext the fontcontext uses for this widget widget
     * @param fieldTypeMask The Ff Mask according the pdf specification. Actually not used atm
     */
    public PDFWidgetAnnotation(PDFContext context, double left, double top, double width, double height, Adornment adornment, FontContext fontContext, int fieldTypeMask) {
        super(context, PDFObject.Type.DIRECT, left, top, width, height);
        this.fontContext = fontContext;
        setFlags(132);
    }

    /**
     * write the widget annotation dict
     *
     * @param out stream to write into
     */
    @Override
    public void writeInternal0(MemoryStream out) {
        // The parent's entries come first; the parent must not write /Subtype or /MK as well, or
        // the keys would appear twice.
        super.writeInternal0(out);
        if (overrideAdobeBgSettings) {
            out.writeASCII("/Subtype/Widget/MK<</BC[");
            out.writeDoubleAsString(bcColorVal, 1, true);
            out.writeASCII("]/BG[");
            out.writeDoubleAsString(bgColorVal, 1, true);
            out.writeASCII("]>>\n");
        } else {
            out.writeASCII("/Subtype/Widget/MK<<>>");
            out.writeASCII("\n");
        }
    }

    /**
     * return the adornment of this widget
     *
     * @return the adornment of this widget
     */
    public Adornment getAdornment() {
        return adornment;
    }

    /**
     * return the fontcontext of this widget
     *
     * @return the fontcontext of this widget
     */
    public FontContext getFontContext() {
        return fontContext;
    }

    /**
     * Sets whether the /BC and /BG entries are written into the /MK dictionary of this widget.
     * @param override whether we override the defaults
     */
    public void setOverrideDefaultSettings(boolean override) {
        // Takes effect on the next write, so set it before the annotation is serialized.
        overrideAdobeBgSettings = override;
    }
}
