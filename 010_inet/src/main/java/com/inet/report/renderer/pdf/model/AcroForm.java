package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.interactive.FormField2;
import com.inet.report.renderer.pdf.interactive.InteractiveContext;
import com.inet.shared.utils.MemoryStream;

/**
 * This is an artificial FormField describing the interactive context of the document.
 * This field has no parent and no successors.
 */
public class AcroForm extends InteractiveContext {

    /** Indicates whether there is any signature */
    private boolean hasSignature;

    /**
     * Creates the AcroForm.
     * @param document the document the AcroForm belongs to.
     */
    public AcroForm( PdfDocument document )
    {
        // There is no parent, no name, and no value, so this object acts as the root of the form
        // field tree.
        super( document, null, FormField2.FieldType.ACROFORM, null, 0, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addField( FormField2 field )
    {
        super.addField( field );
        if( field.getFieldType() == FormField2.FieldType.SIGNATURE )
        {
            hasSignature = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream stream )
    {
        super.writeContent( stream );
        if( hasSignature )
        {
            // The value 3 sets the first two SigFlags bits; they are written only when a signature
            // field has been added.
            stream.writeASCII( "/SigFlags " );
            stream.writeIntAsString( 0x03 );
            stream.write( '\n' );
        }
    }

}
