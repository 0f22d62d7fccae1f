/*
 * Root form dictionary: addField records whether any signature field was added, and writeInternal0
 * appends /SigFlags after the group-field entries only in that case, so every field must be added
 * before the form is written.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.interactive.PDFField;
import com.inet.report.renderer.pdf.interactive.PDFGroupField;
import com.inet.report.util.MemoryStream;

/**
 * A Root Element for Interactive Form.
 */
public class PDFAcroForm extends PDFGroupField
{

    /**
     * PDF SigFlags bits 1 and 2 (signatures exist, append only), so 1 + 2 = 3.
     */
    private final static int SIGNATURE_SET = 3;
    /**
     * Stays false unless addField sees a signature field; it is never reset.
     */
    private boolean hasSignature;

    /**
     * Constructs a AcroForm object
     *
     * @param context {@link PDFContext} the context of the document
     */
    public PDFAcroForm( PDFContext context )
    {
        super( context, null, FieldType.ACROFORM, null, 0, null );
    }

    @Override
    public void addField( PDFField field )
    {
        super.addField( field );
        if( field.getFieldType() == FieldType.SIGNATURE )
        {
            hasSignature = true;
        }
    }

    @Override
    protected void writeInternal0( MemoryStream out )
    {
        super.writeInternal0( out );
        if( hasSignature )
        {
            out.writeASCII( "/SigFlags " );
            out.writeIntAsString( SIGNATURE_SET );
            out.write( '\n' );
        }
    }

}
