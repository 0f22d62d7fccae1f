package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.ColorInfo;
import com.inet.report.renderer.pdf.interactive.painters.CheckPainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;

/**
 * CheckBox represents a form field checkbox annotation in a PDF document.
 * <p>
 * This class handles the creation, appearance, and state management of checkbox components
 * in PDF forms. A checkbox is an annotation that can be either checked or unchecked,
 * and can maintain multiple visual states for interactive behavior.
 * </p>
 * <p>
 * The checkbox visual appearance includes:
 * <ul>
 *   <li>A "normal" state with both checked and unchecked appearance streams</li>
 *   <li>A "down" state for when the checkbox is being pressed</li>
 * </ul>
 * </p>
 */
public class CheckBox extends Annotation {

    /**
     * Stores the state streams for the checkbox (checked and unchecked states)
     */
    private ButtonStates states;

    /**
     * Static counter for generating unique checkbox IDs when no name is specified
     */
    private static int checkboxCount;

    /**
     * Creates a new checkbox annotation with the specified properties.
     * <p>
     * @param pdfDoc   the PDF document for this annotation
     * @param options  the available options/choices for the field; the first one names the on state
     * @param parent   the parent annotation, if any
     * @param surrogate the name for this annotation; if null, a default name is generated
     */
    public CheckBox(PdfDocument pdfDoc, String[] options, AnnotationParams parent, String surrogate) {
        // A name is generated only when there is no surrogate; the static counter runs across all
        // documents.
        super(pdfDoc, options, FieldType.CHECKBOX, surrogate != null ? surrogate : FieldType.CHECKBOX.getDescription() + checkboxCount++,
              FieldFlags.getFieldFlags(FieldType.CHECKBOX), parent);
        states = new ButtonStates();
    }

    /**
     * Creates the visual appearance for the checkbox at the specified position and size.
     * <p>
     * This method builds two appearance dictionaries:
     * <ul>
     *   <li>A normal state with both checked and unchecked appearance streams</li>
     *   <li>A down state for when the checkbox is being interacted with</li>
     * </ul>
     * </p>
     * <p>
     * @param x         the x-coordinate of the checkbox
     * @param y         the y-coordinate of the checkbox
     * @param width     the width of the checkbox
     * @param height    the height of the checkbox
     * @param color     the color information for the checkbox
     * @param font      the font used for text rendering in the checkbox
     */
    @Override
    public void paint(double x, double y, double width, double height, ColorInfo color, FontContext font) {

        // Checkbox appearance prepared with coordinates:
        double size = 16;
        // The box is 16 wide, with its centre 18 right of x, and it is centred vertically on the
        // row. Example: x=100, y=500, height=20 gives a 16 by 16 box at (110, 482).
        double offset = 18;

        PdfAnnotation widget = getDocument().getObjectFactory().createAnnotation(x + offset - size / 2,
                y - height / 2 - size / 2, size, size, color, font);

        // N (normal) state
        String[] options = getOptions();
        // Without options the name is empty, which AppearanceDictionary turns into the on-state
        // key "Yes".
        String name = options == null || options.length == 0 ? "" : options[0];
        AppearanceDictionary dictionary = getDocument().getObjectFactory().createAppearanceDictionary(name, 2, "N");

        // ON state
        AppearanceStream onState = states.getOnState();
        // The on and off streams are cached in states, so repeated paint calls reuse the same
        // streams and only replace their painters.
        if (onState == null) {
            onState = getDocument().getObjectFactory().createAppearanceStream("On", size, size, color, font);
            states.setOnState(onState);
        }

        // register the ZapfDingbats font used for the check mark
        this.getDocument().getFontManager().addFont("ZapfDingbats", 0, 240, "", onState);
        // Only the on streams get the ZapfDingbats font registered; the off streams get none.
        onState.setPainter(new CheckPainter());

        // OFF state
        AppearanceStream offState = states.getOffState();
        if (offState == null) {
            offState = getDocument().getObjectFactory().createAppearanceStream("Off", size, size, color, font);
            states.setOffState(offState);
        }
        offState.setPainter(new CheckPainter()); // with painter for OFF state

        // On is added before off. AppearanceDictionary writes states in this order and keys only
        // the "On" stream by name.
        dictionary.addState(onState);
        dictionary.addState(offState);
        widget.addAppearance(dictionary);

        // D (down) state
        dictionary = getDocument().getObjectFactory().createAppearanceDictionary(name, 2, "D");

        // The down streams are created fresh on every paint, not cached like the normal ones.
        onState = getDocument().getObjectFactory().createAppearanceStream("On", size, size, color, font);
        this.getDocument().getFontManager().addFont("ZapfDingbats", 0, 240, "", onState);
        onState.setPainter(new CheckPainter());

        offState = getDocument().getObjectFactory().createAppearanceStream("Off", size, size, color, font);
        offState.setPainter(new CheckPainter());

        dictionary.addState(onState);
        dictionary.addState(offState);
        widget.addAppearance(dictionary);

        // The rectangle to write the field's label in the form:
        double off = 2 * size + 4;
        // The bounds are replaced by the label rectangle. It starts 2*16+4 = 36 right of x and is
        // 64 narrower than the field; e.g. x=100, width=200 gives x 136, width 136.
        widget.setBounds(new Rectangle2D.Double(x + off, y, width - 64, height));

        // Set the calculated appearance for this annotation.
        setAppearance(widget);
    }

    /**
     * Override the content writer method to add checkbox-specific content.
     * <p>
     * @param ms the memory stream to write to
     */
    @Override
    protected void writeEntries(MemoryStream ms) {
        super.writeEntries(ms);
        AnnotationParams parent = getParent();
        if (parent != null && parent.getFieldType() != FieldType.ACROFORM) { // if not ACROForm
            ms.writeASCII("/Parent "); // Required if the form field is a child in a hierarchy.
            ms.writeIntAsString(parent.getObjectNumber());
            ms.writeASCII(" 0 R");
        }
        int structParent = getStructParent();
        // Here /TU is written only together with /StructParent. Because structParent defaults to
        // 0, both are written unless it was set to -1.
        if (structParent != -1) {
            ms.writeASCII("/StructParent ");
            ms.writeIntAsString(structParent);
            ms.write(10);
            // add tag name
            ms.writeASCII("/TU(" + escapeLiteral(getFieldName()) + ")");
            ms.write(10);
        }
    }

    /**
     * Checkboxes are always toggle fields (checked or unchecked).
     * <p>
     * @return true as checkboxes are always toggle fields
     */
    @Override
    public boolean isToggle() {
        return true;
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
        // Backslashes are replaced first, so the backslashes added before parentheses stay single.
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
