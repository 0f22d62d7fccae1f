/*
 * Lays out and writes a check box field. layoutWidget creates one 16-unit square widget annotation
 * and attaches two appearance dictionaries, normal (N) and down (D), each holding an "On" stream
 * painted by a check mark painter and an "Off" stream. The normal streams are cached in a
 * CheckStates instance and reused on later layout calls, while the down streams are created anew
 * on every call. writeContent adds parent, structure-parent and tooltip entries after those of
 * FormField.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.interactive.painters.CheckMarkPainter;
import com.inet.report.renderer.pdf.model.Annotation;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;

public class CheckBoxField extends FormField {

    /**
     * Shared by all instances, so generated names run "checkbox0", "checkbox1" and so on across
     * every check box created in the JVM, unless a field name is given.
     */
    private static int count =0;
    private CheckStates checkStates = new CheckStates();

    public CheckBoxField(PdfDocument document, String name[], InteractiveContext container, String fieldname) {
        super(document, name, FormField2.FieldType.CHECKBOX, fieldname!=null?fieldname:FormField2.FieldType.CHECKBOX.getFieldName()+count++, 
                FieldFlags.getFlagsForType(FormField2.FieldType.CHECKBOX),container   );
    }

    @Override
    public void layoutWidget(double x, double y, double width, double height, DocStyle docStyle, StyledFontKey font) {
        final double widgetSize = 16.0;
        // Places the square 10 units right of x and centres it vertically on the row: with y 100
        // and height 20 its position is 100 - 10 - 8 = 82.
        Annotation annotation = getDocument().getIdRegistry().createAnnotation(x+18-8, y-(height / 2) - (widgetSize / 2), widgetSize, widgetSize, docStyle, font);
        String[] names = getOptions();
        // The first option becomes the on-state name; without options an empty name is passed,
        // which AnnotationDict writes as "Yes".
        String name = names!=null&&names.length!=0 ? names[0]:"";
        AnnotationDict appearances = getDocument().getIdRegistry().createAnnotationDict(name, 2, "N");
        AppearanceStream onForm = checkStates.getOnAppearance();
        if (onForm == null) { // must be cached
            onForm = getDocument().getIdRegistry().createAppearanceStream("On", widgetSize, widgetSize, docStyle, font);
            checkStates.setOnAppearance(onForm);
        }
        // Registers the ZapfDingbats font as a resource of the on stream; this runs on every call,
        // also when the stream came from the cache.
        getDocument().getResources().addFont("ZapfDingbats", 0, 240, "", onForm);
        CheckMarkPainter checkPainter = new CheckMarkPainter();
        // The painter is replaced on every call, even on a cached stream.
        onForm.setPainter(checkPainter);
        AppearanceStream offForm = checkStates.getOffAppearance();
        if (offForm == null) { // must be cached
            offForm = getDocument().getIdRegistry().createAppearanceStream("Off", widgetSize, widgetSize, docStyle, font);
            checkStates.setOffAppearance(offForm);
        }
        CheckMarkPainter blankPainter = new CheckMarkPainter();
        offForm.setPainter(blankPainter);
        appearances.addAppearance(onForm);
        appearances.addAppearance(offForm);
        annotation.addAppearance(appearances);
        // The down appearance gets new streams rather than the cached ones, so each layout call
        // adds two more streams to the document.
        AnnotationDict downApp = getDocument().getIdRegistry().createAnnotationDict(name, 2, "D");
        onForm = getDocument().getIdRegistry().createAppearanceStream("On", widgetSize, widgetSize, docStyle, font);
        getDocument().getResources().addFont("ZapfDingbats", 0, 240, "", onForm);
        onForm.setPainter(new CheckMarkPainter());
        offForm = getDocument().getIdRegistry().createAppearanceStream("Off", widgetSize, widgetSize, docStyle, font);
        offForm.setPainter(new CheckMarkPainter());
        downApp.addAppearance(onForm);
        downApp.addAppearance(offForm);
        annotation.addAppearance(downApp);

        // These bounds differ from the 16-unit square: they start 36 units right of x and span the
        // width minus 64.
        annotation.setBounds(new Rectangle2D.Double(x+36, y, width-64, height));
        setAppearance(annotation);
    }

    /**
     * Writes the field entries, the parent, the structure parent and the tooltip.
     */
    @Override
    protected void writeContent(MemoryStream os) {
        super.writeContent(os);
        InteractiveContext container = getParent();
        // A container of type ACROFORM is the top level, so no /Parent reference to it is written.
        if (container != null && container.getType() != FieldType.ACROFORM) { // don't write very first container
            os.writeASCII("/Parent ");
            os.writeIntAsString(container.getObjectNumber());
            os.writeASCII(" 0 R");
        }
        int parentId = getStructParentId();
        // structParentId is 0 unless set, so the structure parent and the tooltip, which is the
        // field name, are skipped only after -1 has been set.
        if ( parentId != -1 ) {
            os.writeASCII("/StructParent ");
            os.writeIntAsString(parentId);
            os.write('\n');
            os.writeASCII("/TU("+getFieldName()+")");
            os.write('\n');
        }
    }

    @Override
    public boolean isToggleField() {
        return true;
    }
}
