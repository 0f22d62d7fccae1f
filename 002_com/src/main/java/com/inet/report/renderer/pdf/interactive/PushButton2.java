/*
 * Represents a push button field with an optional caption entry. The constructor builds the
 * caption from the default flags and the first option. layoutWidget attaches one annotation whose
 * normal appearance is a single stream drawn by the submit button painter. writeAttributes writes
 * the caption after the common widget entries.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.interactive.painters.SubmitButtonPainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation2;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.util.MemoryStream;

public class PushButton2 extends FormWidget {

    private static int buttonCount;

    private AnnotationFlags caption;

    /**
     * Field initializers run after the superclass constructor and before the constructor body, so
     * this is already 4 when the caption is created.
     */
    private int flags = FieldFlags.getDefaultFlags();

    /**
     * Unnamed buttons get btnfield0, btnfield1 and so on from the shared counter; the BUTTON flags
     * give /Ff 65540.
     */
    public PushButton2( PdfDocument pdf, String[] options, FieldGroup parent, String fieldName ) {
        super( pdf, options, FormField.FieldType.BUTTON, fieldName != null ? fieldName : FormField.FieldType.BUTTON
                .getFieldName() + buttonCount++, FieldFlags.getFlagsForType( FormField.FieldType.BUTTON ), parent );
        // Without options no caption is created, and writeAttributes leaves it out.
        if( options == null || options.length == 0 ) {
            return;
        }
        caption = getDocument().getFactory().createFlags( flags, options[0] );
    }

    @Override
    public void layoutWidget( double x, double y, double width, double height, BorderStyle borderStyle,
            TextAttributes layoutContext ) {
        double w = width;
        double h = height;
        PdfAnnotation2 annotation = getDocument().getFactory()
                .createAnnotation( x, y - h, w, h, borderStyle, layoutContext );
        AppearanceDict dict = getDocument().getFactory().createAppearanceDict( null, 1, "N" );

        // The only state is named Off; with one state, AppearanceDict writes a direct reference
        // and no names.
        AppearanceStream stream = getDocument().getFactory().createAppearanceStream( "Off", w, h, borderStyle,
                layoutContext );
        stream.setPainter( new SubmitButtonPainter() );
        dict.addState( stream );
        annotation.attachAnnotation( dict );
        attachAnnotation( annotation );
    }

    @Override
    protected void writeAttributes( MemoryStream stream ) {
        super.writeAttributes( stream );
        if( caption != null ) {
            caption.writeTo( stream );
        }
        // /TU with the escaped name is written unless the structure parent id is -1.
        if( getStructParentId() != -1 ) {
            stream.writeASCII( "/TU(" + escapeString( getFieldName() ) + ")" );
            stream.write( '\n' );
        }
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
