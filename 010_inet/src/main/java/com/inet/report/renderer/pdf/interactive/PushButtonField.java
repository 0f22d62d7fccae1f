/*
 * Lays out and writes a push button. When text is given, the constructor creates an action from
 * the default flags and the first text entry. layoutWidget builds one widget annotation with a
 * single "Off" appearance painted by a SubmitLabelPainter, and writeContent appends the action and
 * the tooltip to the base entries. The /Ff value 65540 marks the field as a push button and also
 * sets bit 3.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.interactive.painters.SubmitLabelPainter;
import com.inet.report.renderer.pdf.model.Annotation;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

public class PushButtonField extends FormField {

    /**
     * Shared by all instances, so generated names run "btnfield0", "btnfield1" and so on.
     */
    private static int buttonCount = 0;
    /**
     * Kept apart from the /Ff flags given to the super constructor; holds 4 and goes only into the
     * action.
     */
    private int flags = FieldFlags.getDefaultFlags();
    private ActionAnnotation actionFlags;

    public PushButtonField(PdfDocument document, String text[], InteractiveContext container, String fieldName) {
        super(document, text, FormField2.FieldType.BUTTON, fieldName!=null ? fieldName : FormField2.FieldType.BUTTON.getFieldName()+buttonCount++, 
                FieldFlags.getFlagsForType(FormField2.FieldType.BUTTON), container);
        // Null or empty text creates no action, so none is written.
        if(text!=null&&text.length!=0){
            actionFlags = getDocument().getIdRegistry().createActionAnnotation(flags, text[0]);
        }
    }

    @Override
    public void layoutWidget(double x, double y, double width, double height, DocStyle docStyle, StyledFontKey font) {
        Annotation annotation = getDocument().getIdRegistry().createAnnotation(x, y-height, width, height, docStyle, font);
        // A single stream is written as a plain reference, so no on-state name is needed.
        AnnotationDict appearances = getDocument().getIdRegistry().createAnnotationDict(null, 1, "N");
        AppearanceStream offForm = getDocument().getIdRegistry().createAppearanceStream("Off", width, height, docStyle, font);
        SubmitLabelPainter contentStream = new SubmitLabelPainter();
        offForm.setPainter(contentStream);
        appearances.addAppearance(offForm);
        annotation.addAppearance(appearances);
        setAppearance(annotation);
    }

    /**
     * Writes the field entries, the action and the tooltip.
     */
    @Override
    protected void writeContent(MemoryStream os) {
        super.writeContent(os);
        if(actionFlags!=null)
            actionFlags.writeTo(os); 
        // The tooltip is the field name, skipped only when the structure parent id is -1.
        if(getStructParentId()!=-1){
            os.writeASCII("/TU("+getFieldName()+")");
            os.write('\n');
        }
    }
}
