package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.model.EncodingObject;
import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.util.List;

/**
 * Base class of the interactive form fields.
 */
public abstract class FormField2 extends EncodingObject {

    /**
     *  The various sub fields 
     *
     */
    public enum FieldType {

        /** other subfield */
        SUBFIELD( "", "" ), //$NON-NLS-1$ //$NON-NLS-2$
        /** The root structure */
        ACROFORM( "", "" ), //$NON-NLS-1$ //$NON-NLS-2$

        /** Textfield */
        TEXT( "Tx", "textfield" ), //$NON-NLS-1$ //$NON-NLS-2$
        /** Checkbox  */
        CHECKBOX( "Btn", "checkbox" ), //$NON-NLS-1$ //$NON-NLS-2$
        /** button */
        BUTTON( "Btn", "btnfield" ), //$NON-NLS-1$ //$NON-NLS-2$
        /** Signature */
        SIGNATURE( "Sig", "" ), //$NON-NLS-1$ //$NON-NLS-2$

        /** Listbox  */
        LIST( "Ch", "list" ), //$NON-NLS-1$ //$NON-NLS-2$
        /** Combobox */
        COMBOBOX( "Ch", "cbox" ), //$NON-NLS-1$ //$NON-NLS-2$
        /** radiobutton */
        RADIOBUTTONS( "Btn", "radiobut" ); //$NON-NLS-1$ //$NON-NLS-2$

        private String typeName;

        private String namePrefix;

        /**
         * pdfName becomes the /FT value; namePrefix starts generated names. SUBFIELD, ACROFORM and
         * SIGNATURE have an empty prefix.
         */
        private FieldType( String pdfName, String namePrefix ) {
            this.typeName = pdfName;
            this.namePrefix = namePrefix;
        }

        /**
         * The type as String
         * @return a string describing the /FT dict
         *
         */
        public String getTypeAsString() {
            // "Btn" is shared by CHECKBOX, BUTTON and RADIOBUTTONS, so /FT alone cannot tell them
            // apart; the flags must.
            return typeName;
        }

        /**
         * A prefix used when building names
         * @return a prefix
         *
         */
        public String getNamePrefix() {
            return namePrefix;
        }
    }

    private FieldGroup parent;

    private FieldType type;

    private String fieldName;

    private int flags;

    private String[] options;

    /**
     * -1 means none, as the subclasses check; the int default is 0, not -1.
     */
    private int structParent;

    /**
     * @param document the PDFDocument
     * @param options optional options, may be null
     * @param fieldType the FieldType
     * @param fieldName a name, can be null
     * @param fieldFlags the flags that determine the behavior, 
     * @param parent an optional parent
     */
    protected FormField2( PdfDocument document, String[] options, FieldType fieldType, String fieldName, int fieldFlags,
                          FieldGroup parent ) {
        // Each field is its own indirect object, so groups and /Parent can refer to it by object
        // number.
        super( document, IndirectStreamObject.IndirectKind.INDIRECT );
        this.options = options;
        this.type = fieldType;
        this.fieldName = fieldName;
        this.flags = fieldFlags;
        this.parent = parent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream out ) {
        // SUBFIELD and ACROFORM get no /FT entry, but the newline is written either way.
        if( type != FieldType.SUBFIELD && type != FieldType.ACROFORM ) {
            out.writeASCII( "/FT/" + type.getTypeAsString() ); //$NON-NLS-1$
        }
        out.write( '\n' );

        // Zero omits /Ff; otherwise the value is written in decimal, e.g. 65540 for a push button.
        if( flags != 0 ) {
            out.writeASCII( "/Ff " + flags ); //$NON-NLS-1$
            out.write( '\n' );
        }
        // Omitted only for a null name; the concrete subclasses generate a name when none is
        // given.
        if( fieldName != null ) {
            out.writeASCII( "/T(" + escapeLiteral( fieldName ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
            out.write( '\n' );
        }
    }

    /**
     * Get the type of field.
     * 
     * @return a field type
     */
    public FieldType getType() {
        return type;
    }

    /**
     * Get the appearance annotation.
     * 
     * @return the appearance object, or null
     *
     */
    public PdfAnnotation getAppearance() {
        // The base class keeps no annotation; FormField overrides this.
        return null;
    }

    /**
     * Get the kids of a parent.
     * 
     * @return the list of kids.
     */
    public List<FormField2> getKids() {
        // Null for terminal fields; FieldGroup returns its live list.
        return null;
    }

    /**
     * Create the appearance of this field.
     * 
     * @param x left
     * @param y top
     * @param width width
     * @param height height
     * @param b border
     * @param fontContext an optional font context needed for text based components
     *
     *
     */
    public void drawAppearance( double x, double y, double width, double height, CellBorder b,
                                FontContext fontContext ) {
    }

    /**
     * Set the appearance for this element.
     * @param annotation the annotation that shall be drawn for this element
     *
     *
     */
    public void setAppearance( PdfAnnotation annotation ) {
    }

    /**
     * The parent, or null if this is a root
     * @return the parent
     *
     */
    public FieldGroup getParent() {
        return parent;
    }

    /**
     * Indicates if this is a toggle button
     * @return true for checkbox and radio button
     *
     */
    public boolean isToggle() {
        return false;
    }

    
    /**
     * The options of this field.
     * @return the options, or null
     */
    public String[] getOptions() {
        return options;
    }

    /**
     * Set the struct parent for this element
     * @param newStructParent the new parent
     *
     */
    public void setStructParent( int newStructParent ) {
        // Subclasses skip /StructParent and /TU only when this is -1.
        this.structParent = newStructParent;
    }

    /**
     * Get the struct object number
     * @return the struct parent
     */
    int getStructParent() {
        return structParent;
    }

    /**
     * Get the name
     * @return the name
     */
    String getFieldName() {
        return fieldName;
    }

    /**
     * Backslash-escapes '(', ')' and '\' for a PDF literal string; null is returned as null.
     */
    private static String escapeLiteral( String text ) {
        if( text == null ) {
            return text;
        }
        StringBuilder result = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( c == '(' || c == ')' || c == '\\' ) {
                result.append( '\\' );
            }
            result.append( c );
        }
        return result.toString();
    }
}
