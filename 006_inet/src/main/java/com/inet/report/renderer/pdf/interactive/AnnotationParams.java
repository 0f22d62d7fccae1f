package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an annotation parameters in a PDF document.
 * <p>
 * This class handles the parameters for annotations in PDF documents and
 * manages parent-child relationships between form fields. It can have multiple
 * child form fields assigned to it, creating a hierarchical structure.
 * </p>
 *
 */
public class AnnotationParams extends FormField {

    /**
     * List of child form fields
     */
    private List<FormField> children;

    /**
     * Constructs a new annotation parameters.
     *
     * @param pdfDoc     The PDF document containing this field
     * @param options    Array of options for the field
     * @param fieldType  Type of form field
     * @param fieldName  Name of the field
     * @param flags      Field behavior flags
     * @param parent     Parent annotation parameters
     */
    public AnnotationParams(PdfDocument pdfDoc, String[] options, FieldType fieldType, String fieldName,
                    int flags, AnnotationParams parent){

        super(pdfDoc, options, fieldType, fieldName, flags, parent);
        // The list is never null, so getChildren and writeEntries need no null check in this
        // class.
        children = new ArrayList<>();
    }

    /**
     * Returns the list of child form fields.
     * <p>
     * @return List of child form field
     */
    @Override
    public List<FormField> getChildren() {
        // Returns the live list. InteractiveMeasures.paint removes children through it, which also
        // changes what writeEntries lists.
        return children;
    }

    /**
     * Add a child form fields.
     * <p>
     * @param ff the child form field
     */
    public void addChild(FormField ff) {
        // There is no duplicate check, so a child added twice is referenced twice.
        children.add(ff);
    }

    /**
     * Override the content writer method to add annot parameters-specific content.
     * <p>
     * @param ms the memory stream to write to
     */
    @Override
    protected void writeEntries(MemoryStream ms) {
        super.writeEntries(ms);
        ms.writeASCII(getChildrenKey()); // Array might be /Fields or /Kids
        // Every reference is followed by a space, e.g. "/Fields[12 0 R 13 0 R ]"; without children
        // the output is "/Fields[]".
        for (int i = 0; i < this.children.size(); i++) {
            ms.writeIntAsString(this.children.get(i).getObjectNumber());
            ms.writeASCII(" 0 R ");
        }
        ms.write(93);
        ms.write(10);
    }

    /**
     * Returns the key for child references.
     *
     * Subclasses may return "/Kids[" instead of the default "/Fields[".
     * <p>
     * @return The key string "/Fields["
     */
    protected String getChildrenKey() {
        return "/Fields[";
    }

}
