package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.renderer.doc.ColorInfo;
import com.inet.report.renderer.pdf.interactive.painters.RadioPainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * InteractiveMeasures,
 * AnnotationParams class for managing radio button collections in PDF forms.
 * <p>
 * This class extends AnnotationParams to provide specific functionality for a groups of radio buttons.
 * The option elements in this group are the field elements with specific on state and off state elements.
 * Only one radio button can be selected in the group at any time.
 * <p>
 */
public class InteractiveMeasures extends AnnotationParams {

    /**
     * Stores the state streams for the radio buttons (checked and unchecked states)
     */
    private ButtonStates states;

    /**
     * Static counter for generating unique radio button IDs when no name is specified
     */
    private static int radioCount;

    /**
     * Creates a new radio button group with the specified properties.
     * <p>
     * @param pdfDoc  the PDF document for this RadioGroup
     * @param options the available options/choices for the field
     * @param parent  the parent annotation, if any
     * @param surrogate  the name for this RadioGroup; if null, a default name is generated
     */
    public InteractiveMeasures(PdfDocument pdfDoc, String[] options, AnnotationParams parent, String surrogate) {
        // Generated names use "radiobut" plus a static counter that advances only when there is no
        // surrogate.
        super(pdfDoc, options, FieldType.RADIOBUTTONS, surrogate != null ? surrogate : FieldType.RADIOBUTTONS.getDescription() + radioCount++,
              FieldFlags.getFieldFlags(FieldType.RADIOBUTTONS), parent);
        states = new ButtonStates();
    }

    /**
     * Creates the visual appearance for the radio buttons of this group at the specified position and size.
     * <p>
     * For each child field a normal state appearance dictionary with both selected
     * and unselected appearance streams is built.
     * </p>
     * <p>
     * @param x         the x-coordinate of the radio group
     * @param y         the y-coordinate of the radio group
     * @param width     the width of the radio group
     * @param height    the height of the radio group
     * @param color     the color information for the radio buttons
     * @param font      the font used for text rendering in the radio buttons
     */
    @Override
    public void paint(double x, double y, double width, double height, ColorInfo color, FontContext font) {

        // Radio group appearance prepared with coordinates:
        // Children that do not fit into the height are dropped, the height
        // is then divided evenly between the remaining children.
        List<FormField> fields = getChildren();
        int fieldCount = fields == null ? 0 : fields.size();
        if (fieldCount == 0) { // Nothing to do
            return;
        }

        // The cast binds before the multiplication, so any fraction of height is dropped first.
        // The line height is at least 240, so each child needs at least 12 of height; e.g. height
        // 36.9 gives 720 / 240 = 3 lines.
        int numbLines = toLineCount((int) height * 20, font);
        if (numbLines < fieldCount) {
            // Surplus children are removed from the live child list, so they also disappear from
            // /Kids. A height below 12 removes every child, and nothing is painted.
            fields.subList(numbLines, fieldCount).clear();
            fieldCount = numbLines;
            // Guards that clearing the sub-list actually shrank the backing list.
            if (fields.size() != fieldCount) {
                throw new IllegalStateException("--->size<---");
            }
        }
        // Each child gets an equal slot, e.g. height 60 with 3 children gives 20 per slot.
        height = height / fieldCount;
        double size = 12;
        // Boxes are 12 wide, placed 12 right of x and centred in their slot; e.g. y=500, slot 20,
        // i=1 puts the box bottom at 500-20-10-6 = 464.
        for (int i = 0; i < fieldCount; i++) {
            // The box size.
            PdfAnnotation widget = getDocument().getObjectFactory().createAnnotation(x + size, y - i * height - height / 2 - size / 2,
                    size, size, color, font);
            // N (normal) state
            String name = getOptions()[i];
            // Each on state is keyed by the option at the same index, so options must hold at
            // least fieldCount entries.
            AppearanceDictionary dictionary = getDocument().getObjectFactory().createAppearanceDictionary(name, 2, "N");
            // ON state
            AppearanceStream onState = states.getOnState();
            // One on stream and one off stream are shared by all buttons of the group and across
            // paint calls; the painter is set again on the same stream in each pass.
            if (onState == null) {
                onState = getDocument().getObjectFactory().createAppearanceStream("On", size, size, color, font);
                states.setOnState(onState);
            }
            onState.setPainter(new RadioPainter());
            // OFF state
            AppearanceStream offState = states.getOffState();
            if (offState == null) {
                offState = getDocument().getObjectFactory().createAppearanceStream("Off", size, size, color, font);
                states.setOffState(offState);
            }
            offState.setPainter(new RadioPainter());
            dictionary.addState(onState);
            dictionary.addState(offState);
            widget.addAppearance(dictionary);

            // The rectangle to write the field's label.
            double off = 36;
            // The bounds become the label rectangle: 36 right of x, 48 narrower than the group,
            // and one slot high.
            widget.setBounds(new Rectangle2D.Double(x + off, y - i * height, width - 48, height));

            FormField childField = fields.get(i);
            // The widget goes to the child at the same index, not to the group itself.
            childField.setAppearance(widget);
        }
    }

    /**
     * Override the content writer method to add radio-specific content.
     * <p>
     * @param ms the memory stream to write to
     */
    @Override
    protected void writeEntries(MemoryStream ms) {

        super.writeEntries(ms);

    }

    /**
     * Returns the key for child references of the radio group.
     * <p>
     * @return The key string "/Kids["
     */
    @Override
    protected String getChildrenKey() {
        return "/Kids[";
    }

    /**
     * Radio buttons are always toggle fields (one selected at a time).
     * <p>
     * @return true as radio buttons are always toggle fields
     */
    @Override
    public boolean isToggle() {
        return true;
    }

    public static int scaleByLineHeight(int n, FontContext font) {
        // This is the inverse of toLineCount: n lines times the line height, which is at least 240
        // each.
        return n * getLineHeight(font);
    }

   private static int toLineCount(int y, FontContext font) {
       return y / getLineHeight(font);
    }

    private static int getLineHeight(FontContext font) {
        FontLayout layout = font.getLayout();
        // The floor of 240 keeps the divisor in toLineCount positive even for a layout that
        // reports zero metrics.
        return Math.max(layout.getAscent() + layout.getDescent() + layout.getLeading(), 240);
    }
}
