/*
 * Base of all form fields and field containers. It stores type, options, name, flags and parent,
 * and it writes the /FT, /Ff and /T entries that each subclass's dictionary starts with.
 * Subclasses override layoutWidget to create their widget annotations, and they override
 * writeContent to append their own entries after calling this one. The defaults here return no
 * annotation and no kids, and layout does nothing.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.model.Annotation;
import com.inet.report.renderer.pdf.model.DictionaryObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.shared.utils.MemoryStream;

import java.util.List;

public abstract class FormField2 extends DictionaryObject {

    /**
     * Type of a form field with its /FT value and the prefix for generated field names.
     */
    public enum FieldType {
        /**
         * SUBFIELD and ACROFORM are written without /FT, and SIGNATURE has no name prefix for
         * generated names.
         */
        SUBFIELD( "", "" ),
        ACROFORM( "", "" ),
        TEXT( "Tx", "textfield" ),
        CHECKBOX( "Btn", "checkbox" ),
        BUTTON( "Btn", "btnfield" ),
        SIGNATURE( "Sig", "" ),
        LIST( "Ch", "list" ),
        COMBOBOX( "Ch", "cbox" ),
        RADIOBUTTONS( "Btn", "radiobut" );
        private String pdfType;
        private String fieldName;

        private FieldType( String value, String name ) {
            pdfType = value;
            fieldName = name;
        }

        public String getTypeAsString() {
            return pdfType;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    private FieldType type;
    private String[] options;
    private String fieldName;
    private int flags;
    private InteractiveContext parent;

    protected FormField2( PdfDocument document, String[] textforbutton, FieldType type, String name, int flags, InteractiveContext parent ) {
        // Always an indirect object, so parents and containers can refer to it by object number.
        super( document, PdfObject.ObjectKind.INDIRECT );
        this.options = textforbutton;
        this.type = type;
        this.fieldName = name;
        this.flags = flags;
        this.parent = parent;
    }

    /**
     * Writes the field type, the flags and the field name.
     */
    @Override
    protected void writeContent(MemoryStream os) {
        // The newline that follows is written even when /FT is skipped.
        if (type != FieldType.SUBFIELD && type != FieldType.ACROFORM)
            os.writeASCII("/FT/" + type.getTypeAsString());
        os.write('\n');
        // Zero flags write no /Ff entry, as for check boxes and lists.
        if (flags != 0) {
            os.writeASCII("/Ff " + flags);
            os.write('\n');
        }
        if (fieldName != null) {
            // A null name writes no /T entry.
            os.writeASCII("/T(" + fieldName + ")");
            os.write('\n');
        }
    }

    public FormField2.FieldType getType() {
        return type;
    }

    /**
     * FormField overrides this to return the annotation set during layout.
     */
    public Annotation getAppearance() {
        return null;
    }

    /**
     * InteractiveContext overrides this; plain fields have no kids.
     */
    public List<FormField2> getKids() {
        return null;
    }
    
    public void layoutWidget(double x, double y, double width, double height, DocStyle style, StyledFontKey fontLayout) {
    }
    public void setAppearance(Annotation annotation) {
    }
    public InteractiveContext getParent() {
        return parent;
    }

    public boolean isToggleField() {
        return false;
    }
    
    /*
     * May be null
     */
    public String[] getOptions(){
        return options;
    }

    /**
     * An int field, so it is 0 until set; subclasses skip structure-parent and tooltip output only
     * for -1.
     */
    private int structParentId;
    public void setStructParentId(int id){
        structParentId = id;
    }
    
    int getStructParentId(){
        return structParentId;
    }

    String getFieldName(){
        return fieldName; 
    }
}
