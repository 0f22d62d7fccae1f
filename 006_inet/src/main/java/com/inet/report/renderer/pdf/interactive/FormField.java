package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.ColorInfo;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfContentObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.util.List;

/**
 * Represents a form field in a PDF document.
 *
 */
public abstract class FormField extends PdfContentObject {

    /**
     * Enum representing the type of the form field
     */
    public enum FieldType {
        /**
         * The first value is written after /FT and the second prefixes generated field names.
         * SUBFIELD and ACROFORM are never written with /FT.
         */
        SUBFIELD("",""),
        ACROFORM("",""),
        TEXT  ("Tx","textfield"),
        CHECKBOX  ("Btn","checkbox"),
        BUTTON    ("Btn","btnfield"),
        SIGNATURE ("Sig",""),
        LIST      ("Ch","list"),
        COMBOBOX  ("Ch","cbox"),
        RADIOBUTTONS ("Btn","radiobut");

        private String fieldTypeName;
        private String description;

        FieldType(String fieldTypeName, String description) {
            this.fieldTypeName = fieldTypeName;
            this.description = description;
        }

        public String getTypeAsString() {
            return fieldTypeName;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Options of the field
     */
    private String[] options;
    /**
     * Type of field
     */
    private FieldType fieldType;
    /**
     * Name of field
     */
    private String fieldName;
    /**
     * Flags of field
     */
    private int flags;
    /**
     * Parent information
     */
    private AnnotationParams parent;
    /**
     * StructureParent information
     */
    private int structParent;

    /**
     * Constructs a new FormField with the specified properties.
     *
     * @param pdfDoc     The PDF document containing this field
     * @param options    Array of options for the field
     * @param fieldType  Type of form field
     * @param fieldName  Name of the field
     * @param flags      Field behavior flags
     * @param parent     Parent annotation parameters
     */
    protected FormField(PdfDocument pdfDoc, String[] options, FieldType fieldType, String fieldName, int flags, AnnotationParams parent) {
        // Fields are indirect objects; parents list them by object number as "n 0 R".
        super(pdfDoc, PdfAnnotationKind.ObjectType.INDIRECT);
        this.options = options;
        this.fieldType = fieldType;
        this.fieldName = fieldName;
        this.flags = flags;
        this.parent = parent;
    }

    /**
     * Generates and writes the PDF content for this form field.
     *
     * @param ms MemoryStream to write content to
     */
    @Override
    protected void writeEntries(MemoryStream ms) {
        // The newline after this is written even when /FT is skipped.
        if (this.fieldType != FieldType.SUBFIELD && this.fieldType != FieldType.ACROFORM) {
            ms.writeASCII("/FT/" + this.fieldType.getTypeAsString());
        }
        ms.write(10);

        // Zero flags are left out, and FieldFlags returns 0 for types without flags.
        if (this.flags != 0) {
            ms.writeASCII("/Ff " + flags); // A set of flags specifying various characteristics of the field
            ms.write(10);
        }

        if (fieldName != null) {
            // Backslashes are doubled before parentheses are escaped, so the added backslashes are
            // not doubled again.
            ms.writeASCII("/T(" + this.fieldName.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")");
            ms.write(10);
        }
    }

    /**
     * Returns type of field.
     */
    public FieldType getFieldType() {
        return this.fieldType;
    }

    /**
     * Returns the PDF annotation for this form field.
     *
     * @return The PDF annotation or null if not set
     */
    public PdfAnnotation getAppearance() {
        // Base fields have no appearance; Annotation overrides this.
        return null;
    }

    /**
     * Returns child annotations if present
     */
    public List<FormField> getChildren() {
        // Null here means no children; AnnotationParams returns a list instead.
        return null;
    }

    /**
     * Empty implementation
     */
    public void paint(double x, double y, double width, double height, ColorInfo color, FontContext font) {}

    /**
     * Should be overridden to set the form fields appearance.
     *
     * @param annot the Pdf annotation describing the appearance of the form field
     */
    public void setAppearance(PdfAnnotation annot) {}

    /**
     * Returns the parent annotation parameters.
     */
    public AnnotationParams getParent() {
        return this.parent;
    }

    /**
     * Default is false.
     */
    public boolean isToggle() {
        return false;
    }

    /**
     * Returns an array of options for the form field.
     *
     * @return Array of option values or null if no options are defined
     */
    public String[] getOptions() {
        return options;
    }

    /**
     * Sets the structural parent reference for this form field.
     */
    public void setStructParent(int structParent) {
        this.structParent = structParent;
    }

    /**
     * This defaults to 0 until set, and subclasses treat -1 as no structure parent.
     */
    int getStructParent() {
        return structParent;
    }

    String getFieldName() {
        return fieldName;
    }

}
