package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.ColorInfo;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

/**
 * ComboBox is a Pdf Form element represented
 * by a multiple choice list which is added to a form.
 *
 */
public class ComboBox extends Annotation
{
    /**
     *  Global counter for tracking combo box instances
     */
    private static int comboCount;

    /** the value of the combo */
    private String value;

    /** the font */
    private FontContext font;

    /**
     * @param pdfDoc    the pdf document
     * @param options   dropdown contents if present
     * @param parent    value field if part of a hierarchy
     * @param surrogate if the fields name is not to be used.
     */
    public ComboBox(PdfDocument pdfDoc, String[] options, AnnotationParams parent, String surrogate)
    {
        // Generated names use "cbox" plus a static counter that advances only when there is no
        // surrogate.
        super(pdfDoc, options, FieldType.COMBOBOX, surrogate != null ? surrogate : FieldType.COMBOBOX.getDescription() + comboCount++,
              FieldFlags.getFieldFlags(FieldType.COMBOBOX), parent);
    }

    /**
     * Sets up the visual appearance of the combo.
     *
     * @param x X-coordinate of the combo
     * @param y Y-coordinate of the combo
     * @param width Width of the combo
     * @param height Height of the combo
     * @param color Color information
     * @param font Font information
     */
    @Override
    public void paint(double x, double y, double width, double height, ColorInfo color, FontContext font) {

        // The font is kept for writeEntries, which dereferences it, so paint must run before the
        // field is written.
        this.font = font;
        PdfAnnotation widget = getDocument().getObjectFactory().createAnnotation(x, y-height, width, height, color, font);
        setAppearance(widget);
    }

    /**
     * Generates and writes the PDF content for this form field.
     *
     * @param ms MemoryStream to write content to
     */
    @Override
    protected void writeEntries(MemoryStream ms) {
        super.writeEntries(ms);
        // /V is written only when value equals one of the options; any other value is left out.
        if (isValueInOptions()) {
            ms.writeASCII("/V(" + escapeLiteral(value));
            ms.write(41);
            ms.write(10);
        }
        String[] options = getOptions();
        // Null options omit /Opt, but an empty array still writes "/Opt[" and "]". Each option
        // goes in parentheses on its own line.
        if (options != null) {
            ms.writeASCII("/Opt[");
            ms.write(10);
            for (int i = 0; i < options.length; i++) {
                ms.write(40);
                ms.writeASCII(escapeLiteral(options[i]));
                ms.write(41);
                ms.write(10);
            }
            ms.write(93);
            ms.write(10);
        }
        if (getStructParent() != -1) {
            ms.writeASCII("/TU(" + escapeLiteral(getFieldName()) + ")");
            ms.write(10);
        }
        String fontName = font.getLayout().getName();
        // The font is registered under its name with "_NOT_EMB_" appended, while /DA and /DR use
        // the plain name.
        String fontNameNotEmbedded = fontName + "_NOT_EMB_";
        byte [] fontRef = getDocument().getFontManager().addFont(fontNameNotEmbedded, 0, 240, "", null).getReferenceBytes();
        // Spaces are removed to form the resource name, e.g. "Times New Roman" gives
        // "/DA(/TimesNewRoman 0 Tf 0 g)"; size 0 lets the viewer auto-size the text.
        fontName = fontName.replace(" ", "");
        ms.writeASCII("/DA(/" + fontName + " 0 Tf 0 g)");
        ms.writeASCII("/DR<</Font<</" + fontName + " ");
        ms.write(fontRef);
        ms.writeASCII(">>>>");
    }

    /**
     * Determines if the combo has data set in the list.
     */
    private boolean isValueInOptions() {
        String[] options = getOptions();
        if (value != null && options != null) {
            for (int i = 0; i < options.length; i++) {
                if (value.equals(options[i]))
                    return true;
            }
        }
        return false;
    }

    /**
     * Escapes backslashes and parentheses for use inside a PDF literal string.
     *
     * @param text the text to escape, may be null
     * @return the escaped text, or null if the input is null
     */
    private static String escapeLiteral(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

}
