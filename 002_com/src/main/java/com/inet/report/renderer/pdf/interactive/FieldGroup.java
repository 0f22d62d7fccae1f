/*
 * A form field that holds child fields in order. After the common field entries, it writes an
 * array of their indirect references under the key from getChildrenKey. For children numbered 5
 * and 7 it writes /Fields[5 0 R 7 0 R ] and a newline.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.List;

public class FieldGroup extends FormField {

    private List<FormField> fields = new ArrayList<FormField>();

    public FieldGroup( PdfDocument document, String[] options, FieldType fieldType, String fieldName, int fieldFlags,
            FieldGroup parent ) {
        super( document, options, fieldType, fieldName, fieldFlags, parent );
    }

    @Override
    public List<FormField> getFields() {
        return fields;
    }

    public void addField( FormField field ) {
        fields.add( field );
    }

    @Override
    protected void writeAttributes( MemoryStream stream ) {
        super.writeAttributes( stream );

        stream.writeASCII( getChildrenKey() );
        for( int i = 0; i < fields.size(); i++ ) {
            stream.writeIntAsString( fields.get( i ).getObjectNumber() );
            stream.writeASCII( " 0 R " );
        }
        stream.write( ']' );
        stream.write( '\n' );
    }

    /**
     * Subclasses can replace this opening; RadioButtons uses /Kids[.
     */
    protected String getChildrenKey() {
        return "/Fields[";
    }
}
