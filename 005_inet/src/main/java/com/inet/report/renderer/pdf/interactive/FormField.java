/*
 * Adds a widget annotation to the base form field so that a leaf field and its annotation are
 * written as one dictionary. writeContent emits the base entries, an optional /Parent and
 * /StructParent, then the annotation's own entries. Subclasses supply the annotation from
 * drawAppearance through setAppearance.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.AnnotationProvider;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

public class FormField extends FormField2 implements AnnotationProvider {

    private PdfAnnotation appearance;

    /**
     * @param doc document
     * @param options from the Parameter
     * @param fieldType the field type
     * @param fieldName the name 
     * @param fieldFlags field flags
     * @param parent the parent to append this field to
     */
    public FormField( PdfDocument doc, String[] options, FieldType fieldType, String fieldName, int fieldFlags, FieldGroup parent ) {
        super( doc, options, fieldType, fieldName, fieldFlags, parent );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream out ) {
        super.writeContent( out );
        FieldGroup parent = getParent();
        // The AcroForm root is never named as /Parent; only intermediate groups such as radio
        // button sets are.
        if( parent != null && parent.getType() != FieldType.ACROFORM ) {
            out.writeASCII( "/Parent " ); //$NON-NLS-1$
            out.writeIntAsString( parent.getObjectNumber() );
            out.writeASCII( " 0 R" ); //$NON-NLS-1$
        }
        int structP = getStructParent();
        if( structP != -1 ) {
            out.writeASCII( "/StructParent " ); //$NON-NLS-1$
            out.writeIntAsString( structP );
            out.write( '\n' );
        }

        // Without a prior setAppearance call, the field is written without any widget entries.
        if( appearance != null ) {
            appearance.writeAnnotationEntries( out );
        }
    }

    @Override
    public PdfAnnotation getAppearance() {
        return appearance;
    }

    @Override
    public void setAppearance( PdfAnnotation annotation ) {
        appearance = annotation;
    }

    @Override
    public void writeFieldEntries( MemoryStream out ) {
        // Lets the annotation side request this field's entries; it delegates to the inherited
        // writeTo.
        writeTo( out );
    }

}
