package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.ColorInfo;
import com.inet.report.renderer.pdf.interactive.painters.SubmitLabelPainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

/**
 * PushButton handles interactive elements like form fields in PDF documents.
 * It provides appearance capabilities for buttons.
 *
 */
public class PushButton extends Annotation {

    /**
     * Flags that define the annotation behavior
     */
    private int annotFlags = FieldFlags.getAnnotationFlags();

    /**
     * Global counter for tracking button instances
     */
    private static int buttonCount;

    /**
     * Action associated with this widget
     */
    private Action2 action;

    /**
     * @param pdfDoc The PDF document this widget belongs to
     * @param options Additional options for the widget
     * @param parent Parent annotation parameters
     * @param surrogate Optional surrogate name for the field
     */
    public PushButton(PdfDocument pdfDoc, String[] options, AnnotationParams parent, String surrogate) {
        // The counter advances only when no surrogate is given. Because it is static, generated
        // names such as "btnfield0" and "btnfield1" continue across all documents in the JVM.
        super(pdfDoc, options, FieldType.BUTTON, surrogate != null ? surrogate : FieldType.BUTTON.getDescription() + buttonCount++,
              FieldFlags.getFieldFlags(FieldType.BUTTON), parent);
        if (options != null && options.length != 0) {
            // annotFlags is already set here because field initialisers run right after the super
            // call. Only the first option is passed to the action; any further ones are ignored.
            this.action = getDocument().getObjectFactory().createAction(annotFlags, options[0]);
        }
    }

    /**
     * Sets up the visual appearance of the widget.
     *
     * @param x X-coordinate of the widget
     * @param y Y-coordinate of the widget
     * @param width Width of the widget
     * @param height Height of the widget
     * @param color Color information
     * @param f Font information
     */
    @Override
    public void paint(double x, double y, double width, double height, ColorInfo color, FontContext f) {

        // y is the top edge, so the widget rectangle starts height below it.
        PdfAnnotation widget = getDocument().getObjectFactory().createAnnotation(x, y - height, width, height, color, f);
        AppearanceDictionary appearanceDictionary = getDocument().getObjectFactory().createAppearanceDictionary(null, 1, "N");
        // With a single state the dictionary writes a bare reference, so the name "Off" never
        // reaches the output.
        AppearanceStream stream = getDocument().getObjectFactory().createAppearanceStream("Off", width, height, color, f);
        stream.setPainter(new SubmitLabelPainter());
        appearanceDictionary.addState(stream);
        widget.addAppearance(appearanceDictionary);
        setAppearance(widget);
    }

    /**
     * Generates and writes the PDF content for this widget.
     *
     * @param ms MemoryStream to write content to
     */
    @Override
    protected void writeEntries(MemoryStream ms) {
        super.writeEntries(ms);

        // The action entry follows the field and widget entries written by super.
        if (action != null) {
            action.writeTo(ms);
        }
        if (getStructParent() != -1) {
            ms.writeASCII("/TU(" + escapeLiteral(getFieldName()) + ")");
            ms.write(10);
        }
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
        // Backslashes are doubled first so that the escapes added for parentheses are not doubled
        // again; e.g. a(b\ becomes a\(b\\.
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
