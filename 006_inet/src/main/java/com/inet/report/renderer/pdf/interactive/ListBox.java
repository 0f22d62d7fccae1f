package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.ColorInfo;
import com.inet.report.renderer.pdf.interactive.painters.BorderPainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

/**
 * ListBox
 * List object represented by a multiple choice list which can be added to a form.
 *
 */
public class ListBox extends Annotation {

    /**
     *  Global counter for tracking list instances
     */
    private static int listCount;

    /**
     * The selected value
     */
    private String value;

    /**
     * The font
     */
    private FontContext font;

    /**
     * @param pdfDoc    the pdf document
     * @param options   dropdown contents
     * @param parent    value field if part of a hierarchy
     * @param surrogate if the fields name is not to be used.
     */
    public ListBox(PdfDocument pdfDoc, String[] options, AnnotationParams parent, String surrogate) {
        // LIST has no field flags, so this field writes no /Ff. Generated names use "list" plus a
        // static counter.
        super(pdfDoc, options, FieldType.LIST, surrogate != null ? surrogate : FieldType.LIST.getDescription() + listCount++,
              FieldFlags.getFieldFlags(FieldType.LIST), parent);
    }

    /**
     * Sets up the visual appearance of the box.
     * @param x The horizontal position of the list, in units of points (pdf dimension)
     * @param y The vertical position the list, in units of points (pdf dimension)
     * @param width the width of the list, in units of points (pdf dimension)
     * @param height specifies the height of the list, in units of points (pdf dimension)
     * @param color the color to use if present.
     * @param font font information.
     */
    @Override
    public void paint(double x, double y, double width, double height, ColorInfo color, FontContext font) {
        // The font is kept for writeEntries, which dereferences it, so paint must run before the
        // field is written.
        this.font = font;
        // y is the top edge, so the widget rectangle starts height below it.
        PdfAnnotation widget = getDocument().getObjectFactory().createAnnotation(x, y-height, width, height, color, font);
        AppearanceDictionary appearanceDictionary = getDocument().getObjectFactory().createAppearanceDictionary(null, 1, "N");
        // With one state the dictionary writes a bare reference, so the empty state name is never
        // written.
        AppearanceStream stream = getDocument().getObjectFactory().createAppearanceStream("", width, height, color, font);
        stream.setPainter(new BorderPainter());
        appearanceDictionary.addState(stream);
        widget.addAppearance(appearanceDictionary);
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

        // /V is written only when value equals one of the options.
        if (isSelected()) {
            ms.writeASCII("/V(" + escapeLiteral(value));
            ms.write(41);
            ms.write(10);
        }

        String[] options = getOptions();
        // Null options omit /Opt. Each option is written in parentheses on its own line.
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
        // Unlike ComboBox, the font is registered under its plain name.
        byte [] fontRef = getDocument().getFontManager().addFont(fontName, 0, 240, "", null).getReferenceBytes();
        // Spaces are removed to form the resource name, e.g. "Courier New" gives /CourierNew; size
        // 0 in /DA leaves the sizing to the viewer.
        fontName = fontName.replace(" ", "");
        ms.writeASCII("/DA(/" + fontName + " 0 Tf 0 g)");
        ms.writeASCII("/DR<</Font<</" + fontName + " ");
        ms.write(fontRef);
        ms.writeASCII(">>>>");
    }

    /**
     * Determines if an option has data set in the list.
     */
    private boolean isSelected() {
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
        // Backslashes are replaced first, so the backslashes added before parentheses stay single;
        // e.g. a(b\ becomes a\(b\\.
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

}
