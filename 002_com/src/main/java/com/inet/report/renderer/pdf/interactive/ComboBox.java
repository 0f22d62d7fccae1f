/*
 * Represents a combo box field. layoutWidget records the text attributes and attaches one
 * annotation of the given size. writeAttributes adds the option list, the tooltip and a default
 * appearance in the layout font. layoutWidget must run before writeAttributes, which reads the
 * recorded text attributes.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.model.PdfAnnotation2;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.util.MemoryStream;

public class ComboBox extends FormWidget {

    /**
     * Shared counter, advanced only for unnamed fields, giving names cbox0, cbox1 and so on.
     */
    private static int comboCount;

    private String value;

    private TextAttributes layoutContext;

    public ComboBox( PdfDocument pdf, String[] options, FieldGroup parent, String fieldName ) {
        super( pdf, options, FormField.FieldType.COMBOBOX,
                fieldName != null ? fieldName : FormField.FieldType.COMBOBOX.getFieldName() + comboCount++,
                FieldFlags.getFlagsForType( FormField.FieldType.COMBOBOX ), parent );
    }

    @Override
    public void layoutWidget( double x, double y, double width, double height, BorderStyle borderStyle,
            TextAttributes layoutContext ) {
        this.layoutContext = layoutContext;
        double w = width;
        double h = height;
        // The vertical position passed is y - h, so for y = 500 and height 20 the annotation is
        // created at 480.
        PdfAnnotation2 annot = getDocument().getFactory().createAnnotation( x, y - h, w, h, borderStyle, layoutContext );
        attachAnnotation( annot );
    }

    @Override
    protected void writeAttributes( MemoryStream stream ) {
        super.writeAttributes( stream );

        // /V is written only when the current value equals one of the options exactly.
        if( isValueInOptions() ) {
            stream.writeASCII( "/V(" + value );
            stream.write( ')' );
            stream.write( '\n' );
        }
        String[] opt = getOptions();
        if( opt != null ) {
            // Each option becomes an escaped literal string on its own line, e.g. options A and
            // B(1) give (A) and (B\(1\)).
            stream.writeASCII( "/Opt[" );
            stream.write( '\n' );
            for( int i = 0; i < opt.length; i++ ) {
                stream.write( '(' );
                stream.writeASCII( escapeString( opt[i] ) );
                stream.write( ')' );
                stream.write( '\n' );
            }
            stream.write( ']' );
            stream.write( '\n' );
        }
        int structParentId = getStructParentId();
        if( structParentId != -1 ) {
            stream.writeASCII( "/TU(" + escapeString( getFieldName() ) + ")" );
            stream.write( '\n' );
        }
        // The font is registered under its name plus _NOT_EMB_, and the reference bytes it returns
        // go into /DR. /DA uses the name with spaces removed, e.g. Times New Roman gives
        // /TimesNewRoman 0 Tf 0 g, where a size of 0 means auto-sized text in PDF.
        String fontName = layoutContext.getFont().getName();
        String notEmbeddedName = fontName + "_NOT_EMB_";
        byte[] ref = getDocument().getFontFactory().createFont( notEmbeddedName, 0, 240, "", null ).getReferenceBytes();
        fontName = fontName.replace( " ", "" );
        stream.writeASCII( "/DA(/" + fontName + " 0 Tf 0 g)" );
        stream.writeASCII( "/DR<</Font<</" + fontName + " " );
        stream.write( ref );
        stream.writeASCII( ">>>>" );
    }

    /**
     * False when value or options is null; otherwise true on the first option equal to value.
     */
    private boolean isValueInOptions() {
        String[] options = getOptions();
        if( value == null || options == null ) {
            return false;
        }
        for( int i = 0; i < options.length; i++ ) {
            if( value.equals( options[i] ) ) {
                return true;
            }
        }
        return false;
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
