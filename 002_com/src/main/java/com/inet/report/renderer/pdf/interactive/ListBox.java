/*
 * Represents a list box field. layoutWidget records the text attributes and builds one annotation
 * with a single normal appearance stream painted by the background painter. writeAttributes adds
 * the option list, the tooltip and a default appearance in the layout font. layoutWidget must run
 * first because writeAttributes reads the recorded text attributes.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.interactive.painters.BackgroundPainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation2;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.util.MemoryStream;

public class ListBox extends FormWidget {

    /**
     * Shared counter, advanced only for unnamed fields, giving list0, list1 and so on.
     */
    private static int count;

    private String value;

    private TextAttributes layoutContext;

    /**
     * LIST gets flag value 0, so no /Ff entry is written.
     */
    public ListBox( PdfDocument pdf, String options[], FieldGroup parent, String fieldName ) {
        super( pdf, options, FormField.FieldType.LIST, fieldName != null ? fieldName : FormField.FieldType.LIST
                .getFieldName() + count++, FieldFlags.getFlagsForType( FormField.FieldType.LIST ), parent );
    }

    @Override
    public void layoutWidget( double x, double y, double width, double height, BorderStyle borderStyle,
            TextAttributes layoutContext ) {
        this.layoutContext = layoutContext;
        double w = width;
        double h = height;
        PdfAnnotation2 annotation = getDocument().getFactory().createAnnotation( x, y - h, w, h, borderStyle,
                layoutContext );
        // One state only, so AppearanceDict writes a direct reference under /N with no state names
        // and never uses the null export value.
        AppearanceDict dict = getDocument().getFactory().createAppearanceDict( null, 1, "N" );
        AppearanceStream stream = getDocument().getFactory()
                .createAppearanceStream( "", w, h, borderStyle, layoutContext );
        stream.setPainter( new BackgroundPainter() );
        dict.addState( stream );
        annotation.attachAnnotation( dict );
        attachAnnotation( annotation );
    }

    @Override
    protected void writeAttributes( MemoryStream stream ) {
        super.writeAttributes( stream );

        // /V appears only when value exactly equals an option.
        if( isValueInOptions() ) {
            stream.writeASCII( "/V(" + value );
            stream.write( ')' );
            stream.write( '\n' );
        }
        String[] opt = getOptions();
        if( opt != null ) {
            // Options are listed one per line as escaped literal strings, e.g. a)b is written as
            // (a\)b).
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

        if( getStructParentId() != -1 ) {
            stream.writeASCII( "/TU(" + escapeString( getFieldName() ) + ")" );
            stream.write( '\n' );
        }

        // Unlike ComboBox, the font is registered under its plain name. /DR gets its reference
        // bytes and /DA uses the name without spaces at size 0, e.g. Arial Bold gives /ArialBold 0
        // Tf 0 g.
        String fontName = layoutContext.getFont().getName();
        byte[] ref = getDocument().getFontFactory().createFont( fontName, 0, 240, "", null ).getReferenceBytes();
        fontName = fontName.replace( " ", "" );
        stream.writeASCII( "/DA(/" + fontName + " 0 Tf 0 g)" );
        stream.writeASCII( "/DR<</Font<</" + fontName + " " );
        stream.write( ref );
        stream.writeASCII( ">>>>" );
    }

    /**
     * False when value or options is null, else true on the first exact match.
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

    /**
     * Backslash-escapes \, ( and ) for PDF literal strings; str must not be null.
     */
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
