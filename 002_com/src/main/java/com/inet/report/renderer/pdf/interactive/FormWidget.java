/*
 * A form field that is also its own widget. It keeps one annotation, replaced on each
 * attachAnnotation call, and writes that annotation's widget entries into the field dictionary
 * after /T, /Parent and /StructParent. /Parent is left out when there is no parent or the parent
 * is the AcroForm root. writeReference writes the whole object through writeTo rather than a
 * reference.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfAnnotation2;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.util.MemoryStream;

public class FormWidget extends FormField implements PdfAnnotation {

    /**
     * Null until a layoutWidget call attaches one; while null, no widget entries are written.
     */
    private PdfAnnotation2 extraContent;

    public FormWidget( PdfDocument pdf, String[] options, FieldType fieldType, String fieldName, int fieldFlags,
            FieldGroup parent ) {
        super( pdf, options, fieldType, fieldName, fieldFlags, parent );
    }

    @Override
    protected void writeAttributes( MemoryStream stream ) {
        super.writeAttributes( stream );
        FieldGroup parent = getParent();
        if( parent != null && parent.getFieldType() != FieldType.ACROFORM ) {
            stream.writeASCII( "/Parent " );
            stream.writeIntAsString( parent.getObjectNumber() );
            stream.writeASCII( " 0 R" );
        }
        int structParentId = getStructParentId();
        if( structParentId != -1 ) {
            stream.writeASCII( "/StructParent " );
            stream.writeIntAsString( structParentId );
            stream.write( '\n' );
        }
        if( extraContent != null ) {
            extraContent.writeWidgetEntries( stream );
        }
    }

    @Override
    public PdfAnnotation2 getAnnotation() {
        return extraContent;
    }

    @Override
    public void attachAnnotation( PdfAnnotation2 annotation ) {
        extraContent = annotation;
    }

    @Override
    public void writeReference( MemoryStream stream ) {
        writeTo( stream );
    }
}
