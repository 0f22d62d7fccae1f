package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.interactive.AnnotationParams;
import com.inet.report.renderer.pdf.interactive.FormField;
import com.inet.shared.utils.MemoryStream;

/**
 * The acro form entry that identify the form field root entries.
 */
public class PdfAcroForm extends AnnotationParams
{
    private boolean signatureFound;

    /**
     * @param document document
     */
    public PdfAcroForm( PdfDocument document )
    {
        super( document, null, FormField.FieldType.ACROFORM, null, 0, null );
    }

    @Override
    public void addChild( FormField field )
    {
        super.addChild( field );
        // A signature field is remembered here so writeEntries adds /SigFlags. The flag is only
        // ever set, never cleared.
        if( field.getFieldType() == FormField.FieldType.SIGNATURE )
        {
            signatureFound = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeEntries( MemoryStream sb )
    {
        super.writeEntries( sb );
        if( signatureFound )
        {
            // Written only after addChild received a signature field. The value 3 combines bit 1
            // and bit 2 (1 + 2).
            sb.writeASCII( "/SigFlags " );
            // signatures exist and the document may only be appended
            sb.writeIntAsString( 3 );
            sb.write( '\n' );
        }
    }

}
