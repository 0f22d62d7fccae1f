/*
 * Base for every form field object: it stores the type, name, flag bits, options, parent group and
 * structure parent id, and writes the entries all fields share. Each field is written as an
 * indirect object. Layout, annotation and child lists are empty defaults here, filled in by
 * FormWidget, FieldGroup and the concrete widgets.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.model.PdfAnnotation2;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfStreamObject;
import com.inet.report.util.MemoryStream;

import java.util.List;

public abstract class FormField extends PdfStreamObject {

    private FieldGroup parent;

    private FieldType fieldType;

    private String fieldName;

    private int fieldFlags;

    private String[] options;

    /**
     * Defaults to 0 until setStructParentId is called; subclasses treat only -1 as no structure
     * parent and skip /StructParent and /TU, so 0 still writes them.
     */
    private int structParentId;

    /**
     * typeCode is written after /FT, and fieldName is the prefix for generated names such as
     * cbox0; SUBFIELD, ACROFORM and SIGNATURE have an empty prefix.
     */
    public static enum FieldType {
        SUBFIELD( "", "" ),
        ACROFORM( "", "" ),
        TEXT( "Tx", "textfield" ),
        CHECKBOX( "Btn", "checkbox" ),
        BUTTON( "Btn", "btnfield" ),
        SIGNATURE( "Sig", "" ),
        LIST( "Ch", "list" ),
        COMBOBOX( "Ch", "cbox" ),
        RADIOBUTTONS( "Btn", "radiobut" );

        private String typeCode;

        private String fieldName;

        private FieldType( String typeCode, String fieldName ) {
            this.typeCode = typeCode;
            this.fieldName = fieldName;
        }

        /**
         * @return the type code as string.
         */
        public String getTypeAsString() {
            return typeCode;
        }

        /**
         * @return the field name as string.
         */
        public String getFieldName() {
            return fieldName;
        }
    }

    protected FormField( PdfDocument document, String[] options, FieldType fieldType, String fieldName,
            int fieldFlags, FieldGroup parent ) {
        super( document, PdfObject.WriteMode.INDIRECT );
        this.options = options;
        this.fieldType = fieldType;
        this.fieldName = fieldName;
        this.fieldFlags = fieldFlags;
        this.parent = parent;
    }

    @Override
    protected void writeAttributes( MemoryStream stream ) {

        // SUBFIELD and ACROFORM get no /FT, but the newline after it is written in every case.
        if( fieldType != FieldType.SUBFIELD && fieldType != FieldType.ACROFORM ) {
            stream.writeASCII( "/FT/" + fieldType.getTypeAsString() );
        }
        stream.write( '\n' );
        // Zero flags, as for checkboxes and lists, leave out /Ff, while TEXT writes /Ff 4096.
        if( fieldFlags != 0 ) {
            stream.writeASCII( "/Ff " + fieldFlags );
            stream.write( '\n' );
        }
        // A null name leaves out /T; other names are escaped, so a(b) is written as /T(a\(b\)).
        if( fieldName != null ) {
            stream.writeASCII( "/T(" + escapeString( fieldName ) + ")" );
            stream.write( '\n' );
        }
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    /**
     * Null here; FormWidget returns its attached annotation.
     */
    public PdfAnnotation2 getAnnotation() {
        return null;
    }

    /**
     * Null here; FieldGroup returns its child list, which RadioButtons lays out.
     */
    public List<FormField> getFields() {
        return null;
    }

    /**
     * Does nothing here; widget subclasses create and attach their annotations.
     */
    public void layoutWidget( double x, double y, double width, double height, BorderStyle borderStyle,
            TextAttributes layoutContext ) {

    }

    public void attachAnnotation( PdfAnnotation2 annotation2 ) {

    }

    public FieldGroup getParent() {
        return parent;
    }

    public boolean isToggle() {
        return false;
    }

    public String[] getOptions() {
        return options;
    }

    public void setStructParentId( int structParentId ) {
        this.structParentId = structParentId;
    }

    /**
     * @return The parent-ID.
     */
    int getStructParentId() {
        return structParentId;
    }

    /**
     * @return The field name.
     */
    String getFieldName() {
        return fieldName;
    }

    private static String escapeString( String str ) {
        StringBuilder builder = new StringBuilder( str.length() );
        for( int i = 0; i < str.length(); i++ ) {
            char ch = str.charAt( i );
            if( ch == '\\' || ch == '(' || ch == ')' ) {
                builder.append( '\\' );
            }
            builder.append( ch );
        }
        return builder.toString();
    }
}
