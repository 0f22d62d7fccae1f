package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Group field.
 * A group field serves as a common root for a bunch of tree-kids forming a subtree.
 *
 */
@SuppressWarnings("javadoc")
public class PDFGroupField extends PDFField
{
    //PDF keywords

    public static final String CHILDREN_NOTATION_FIELDS =  "/Fields[";
    public static final String CHILDREN_NOTATION_KIDS = "/Kids[";

    /**
     * Order matters: the children are written in this order in the /Fields or /Kids array.
     */
    private List<PDFField> fields = new ArrayList<PDFField>();


    public PDFGroupField( PDFContext context, String[] values, FieldType fieldType, String fieldName, int fieldFlags, PDFGroupField parent )
    {
        super(context, values, fieldType, fieldName, fieldFlags, parent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<PDFField> getFields()
    {
        return fields;
    }

    /**
     * Add a field
     * @param field the field
     */
    public void addField(PDFField field)
    {
        fields.add(field);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeInternal0( MemoryStream stream )
    {
        // The common keys must come first; the child array is appended after them.
        super.writeInternal0( stream );
        // references to all child fields
        stream.writeASCII( getArrayNotation() );
        for( int i = 0; i < fields.size(); i++ )
        {
            // Each child is written as an indirect reference with generation 0, e.g. "12 0 R ".
            stream.writeIntAsString( fields.get( i ).getObjectIDInt() );
            stream.writeASCII( " 0 R " );
        }
        // 93 is ']', which closes the array opened by getArrayNotation.
        stream.write( 93 );
        stream.write( 10 );
    }

    /**
     * The root AcroForm uses /Fields; subclasses that represent field parents return /Kids.
     */
    protected String getArrayNotation()
    {
        return CHILDREN_NOTATION_FIELDS;
    }
}
