/*
 * Extends the base field entries with a /Parent reference, the structure parent and the widget
 * annotation that a subclass's layoutWidget set. The annotation is written into the same output
 * right after the field entries.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.Annotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.Writable2;
import com.inet.shared.utils.MemoryStream;

/**
 * A form field with a widget annotation.
 */
public class FormField extends FormField2 implements Writable2 {

    private Annotation appearance;

    public FormField(PdfDocument document, String[] options, FieldType type, String name, int flags, InteractiveContext contianer) {
        super(document, options, type, name,flags, contianer);
    }

    @Override
    protected void writeContent(MemoryStream os) {
        super.writeContent(os);
        InteractiveContext container = getParent();
        // Fields directly under a container of type ACROFORM get no /Parent entry.
        if (container != null && container.getType() != FieldType.ACROFORM) { // don't write very first container
            os.writeASCII("/Parent ");
            os.writeIntAsString(container.getObjectNumber());
            os.writeASCII(" 0 R");
        }
        int parentId = getStructParentId();
        if ( parentId != -1 ) {
            os.writeASCII("/StructParent ");
            os.writeIntAsString(parentId);
            os.write('\n');
        }
        // Before layoutWidget has set an annotation, no widget entries are written.
        if(appearance!=null)
            appearance.writeTo2(os);
    }

    @Override
    public Annotation getAppearance() {
        return appearance;
    }

    @Override
    public void setAppearance(Annotation annotation) {
        appearance = annotation;
    }

    /**
     * Delegates to writeTo of the base object.
     */
    @Override
    public void writeField(MemoryStream ms) {
        writeTo(ms);
    }
}
