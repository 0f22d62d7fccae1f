package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.AppearanceHolder;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

/**
 *
 * This class handles interactive elements like form fields, buttons, and interactive controls
 * within a PDF document. It extends FormField to provide additional annotation-specific
 * functionality.
 * <p>
 * The class supports various annotation properties such as parent-child relationships,
 * structure parent references and appearance configuration.
 * It also implements the {@link AppearanceHolder} interface to provide appearance-related functionality.
 * </p>
 */
public class Annotation extends FormField implements AppearanceHolder {

    /**
     * Appearance configuration of the annotation
     */
    private PdfAnnotation appearance;

    /**
     * @param doc           the pdf document.
     * @param options       the options like names.
     * @param fieldType     the annotation kind extension.
     * @param name          the name of the field if part of a field.
     * @param flags         the field flags.
     * @param parent        the annotations parent if in a hierarchy.
     */
    public Annotation(PdfDocument doc, String[] options, FieldType fieldType, String name, int flags, AnnotationParams parent) {
        super(doc, options, fieldType, name, flags, parent);
    }

    /**
     * Writes the annotation content to the provided memory stream.
     * This includes parent references, structure parent references
     * and appearance configuration.
     *
     * @param ms Memory stream to write content to
     */
    @Override
    protected void writeEntries(MemoryStream ms) {

        // The field entries (/FT, /Ff, /T) come first, then the annotation-specific ones.
        super.writeEntries(ms);

        AnnotationParams parent = getParent();
        // A field whose parent is the ACROFORM root gets no /Parent; only fields nested under
        // another field point upward.
        if (parent != null && parent.getFieldType() != FieldType.ACROFORM) { // if not ACROForm
            ms.writeASCII("/Parent "); // Required if the form field is a child in a hierarchy.
            ms.writeIntAsString(parent.getObjectNumber());
            ms.writeASCII(" 0 R");
        }
        int structParent = getStructParent();
        // -1 means no structure parent. The field defaults to 0, so "/StructParent 0" is written
        // unless setStructParent(-1) was called.
        if (structParent != -1) {
            ms.writeASCII("/StructParent ");
            ms.writeIntAsString(structParent);
            ms.write(10);
        }
        // The appearance is only set by paint, so before paint no widget entries are written.
        if (this.appearance != null) {
            this.appearance.writeAnnotation(ms);
        }
    }

    /**
     * Returns the PDF annotation for this annotation.
     * @return the pdf annotation.
     */
    @Override
    public PdfAnnotation getAppearance() {
        return appearance;
    }

    /**
     * Sets the appearance configuration for this annotation.
     * <p>
     * @param annot Pdf annotation
     */
    @Override
    public void setAppearance(PdfAnnotation annot) {
        this.appearance = annot;
    }

    /**
     * Writes this annotation object to the provided memory stream.
     * <p>
     * @param ms Memory stream to write content to
     */
    @Override
    public void writeReference(MemoryStream ms) {
        // Writes the full object rather than an "n 0 R" reference.
        writeTo(ms);
    }

}
