package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.model.PDFAbstractDictionary;
import com.inet.report.renderer.pdf.model.PDFAnnotation;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.util.MemoryStream;

import java.util.List;

/**
 * Base for the entries of a PDF AcroForm field tree; subclasses append their own keys after the
 * common /FT, /Ff and /T entries.
 */
@SuppressWarnings("javadoc")
public abstract class PDFField extends PDFAbstractDictionary
{

    /**
     * Flag value 0 suppresses the /Ff entry entirely, so a reader applies its default of all bits
     * cleared.
     */
    public static final int FLAG_NOT_DEFINED = 0; //interpret as: flags are default.

    /**
     * Type of a form field.
     * A Form treats the set of fields as an array of arbitrary
     * text/checkbox/radiobutton/etc fields (see AcroForm PDF usage)
     */
    public enum FieldType
    {
        /**
         * SUBFIELD and ACROFORM write no /FT key; their empty type strings are never emitted.
         */
        SUBFIELD("", ""), ACROFORM("", ""), TEXT("Tx", "textfield"), CHECKBOX( "Btn", "checkbox"),
        BUTTON("Btn", "btnfield"), SIGNATURE("Sig", ""), LIST("Ch", "list"), COMBOBOX("Ch", "cbox"), RADIOBUTTONS("Btn", "radiobut");

        /**
         * Emitted after "/FT/", so "Tx" becomes the name /Tx in the dictionary.
         */
        private String typeAsString; //see FieldType entry in ISO spec
        /**
         * Prefix for generated field names when the caller passes none, e.g. "list" plus a counter
         * gives "list0".
         */
        private String fieldName;

        FieldType( String typeAsString, String fieldName)
        {
            this.typeAsString = typeAsString;
            this.fieldName = fieldName;
        }

        public String getTypeAsString()
        {
            return typeAsString;
        }

        public String getFieldName()
        {
            return fieldName;
        }
    }

    private PDFGroupField parent;

    private FieldType fieldType;
    private String fieldName;
    private int fieldFlags;
    private String[] values;

    /**
     * The field is an indirect object, so parents and the AcroForm can refer to it with "n 0 R".
     */
    protected PDFField( PDFContext context, String[] values, FieldType fieldType, String fieldName, int fieldFlags, PDFGroupField parent )
    {
        super( context, PDFObject.Type.INDIRECT );
        this.values = values;
        this.fieldType = fieldType;
        this.fieldName = fieldName;
        this.fieldFlags = fieldFlags;
        this.parent = parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeInternal0( MemoryStream stream )
    {
        // Fields without their own type inherit /FT from the parent, so no /FT key is written for
        // them.
        if( fieldType != FieldType.SUBFIELD && fieldType != FieldType.ACROFORM )
        {
            stream.writeASCII( "/FT/" + fieldType.getTypeAsString() );
        }
        // A newline is always written, even when /FT is omitted, so the next key starts on its own
        // line.
        stream.write( 10 );
        if( fieldFlags != FLAG_NOT_DEFINED )
        {
            stream.writeASCII( "/Ff " + fieldFlags );
            stream.write( 10 );
        }
        if( fieldName != null )
        {
            // The name goes into a literal string, so parentheses and backslashes must be escaped
            // or the string would end early.
            stream.writeASCII( "/T(" + escapeLiteral( fieldName ) + ")" );
            stream.write( 10 );
        }

    }

    public FieldType getFieldType()
    {
        return fieldType;
    }

    /**
     * Escapes the characters with a special meaning inside a PDF literal string.
     * @param text the text, can be null
     * @return the escaped text or null
     */
    private static String escapeLiteral( String text )
    {
        if( text == null )
        {
            return null;
        }
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            // Only these three characters are escaped; for example "a(b" becomes "a\(b". Other
            // bytes pass through unchanged.
            if( c == '(' || c == ')' || c == '\\' )
            {
                sb.append( '\\' );
            }
            sb.append( c );
        }
        return sb.toString();
    }

    /**
     * @return the annotation or null if none exists
     */
    public PDFAnnotation getAnnot()
    {
        // Base fields have no widget; subclasses with an annotation override this.
        return null;
    }

    /**
     * @return the list of fields or null if none exists
     */
    public List<PDFField> getFields()
    {
        // Only group fields have children; null here tells callers that this is a leaf.
        return null;
    }

    /**
     *
     * @param left in pt
     * @param top in pt
     *
     * @param width in pt
     * @param height in pt
     * @param adornment
     * @param context
     */
    public void attachAnnotations( double left, double top, double width, double height, Adornment adornment, FontContext context )
    {
    }

    /**
     * Sets the annotation
     * @param annot annotation
     */
    public void setAnnot( PDFAnnotation annot )
    {
    }

    /**
     * Get the parentfield
     * @return the parent field
     */
    public PDFGroupField getParent()
    {
        // Null for a top-level field.
        return parent;
    }

    /**
     * If you want a grey box in the back for using it for example as a labels
     * @return true or false
     */
    public boolean mustDrawBackBox()
    {
        return false;
    }

    /**
     * Get the values
     * @return the values or null
     */
    public String[] getValues()
    {
        return values;
    }

    /**
     * Stays 0 until it is set; writers compare it against STRUCT_INDEX_NOT_DEFINED (-1), so index
     * 0 counts as defined.
     */
    private int structParentIndex;

    /**
     * Sets the current structParent index of the field in the /StructParent array
     * @param index the index; used to link parent
     */
    public void setStructParentIndex( int index )
    {
        this.structParentIndex = index;
    }

    /**
     * Get the struct parent index
     * @return the struct parent
     */
    int getStructParentIndex()
    {
        return structParentIndex;
    }


    /**
     * Get the field name
     * @return the field name
     */
    String getFieldName()
    {
        return fieldName;
    }

    /**
     * Marker for a field that takes no part in the structure tree; it suppresses /StructParent and
     * /TU.
     */
    public static final int STRUCT_INDEX_NOT_DEFINED = -1;
}
