/*
 * Models a PDF text form field. It keeps the first supplied value, builds a widget whose normal
 * appearance is painted by FormFieldPainter, and writes the /V, structure, tooltip and
 * default-appearance entries into the field dictionary. createAppearance stores the text style
 * that writeDictionary later reads to name the font, so it has to run before the dictionary is
 * written.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.TextStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.interactive.painters.FormFieldPainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;

/**
 * A textfield.
 *
 */
public class TextField extends Annotation
{

    private String value;

    /**
     * Shared by all text fields and advanced only when no name is given, so unnamed fields get the
     * default name plus 0, 1, 2 and so on.
     */
    private static int defaultNameCounter = 0;

    private TextStyle font;

    public TextField( PdfDocument pdfDocument, String[] values, AnnotationParams params, String name )
    {
        super( pdfDocument, values, FormField.Kind.TEXT, name != null ? name : FormField.Kind.TEXT.getDefaultName()
                + ( defaultNameCounter++ ), FieldFlags.of( FormField.Kind.TEXT ), params );
        // Only values[0] is kept; a null or empty array leaves value null, and then no /V is
        // written.
        if( values != null && values.length != 0 )
            value = values[0];
    }

    @Override
    public void createAppearance( double x, double y, double w, double h, Adornment adornment, TextStyle font )
    {
        this.font = font;
        // Passing y - h places the widget's box so that it ends at the given y rather than
        // starting there.
        PdfAnnotation annotation = this.getDocument().getWidgetFactory().createWidget( x, y - h, w, h, adornment, this.font );

        //create appearance
        AppearanceDictionary appearance = this.getDocument().getWidgetFactory().createAppearanceDictionary( null, 1, "N" );
        AppearanceStream stream = this.getDocument().getWidgetFactory().createAppearanceStream( "", w, h, adornment, this.font );
        stream.setPainter( new FormFieldPainter() );
        appearance.addStream( stream );
        annotation.setAppearance( appearance );
        setAnnotation( annotation );
    }

    @Override
    protected void writeDictionary( MemoryStream os )
    {
        super.writeDictionary( os );
        if( this.value != null )
        {
            // Escaped so that parentheses or backslashes in the value cannot end the literal
            // string early.
            os.writeASCII( "/V(" + escapeString( value ) );
            os.write( ')' );
            os.write( '\n' );
        }
        int structParent = this.getStructParent();
        if( structParent != -1 )
        {
            os.writeASCII( "/StructParent " );
            os.writeIntAsString( structParent );
            os.write( '\n' );
            os.writeASCII( "/TU(" + escapeString( getName() ) + ")" );
            os.write( '\n' );
        }
        // Relies on the font stored by createAppearance.
        String fontName = this.font.getLayout().getName();
        String fontKey = fontName + "_NOT_EMB_";
        byte[] fontRef =
                getDocument().getFontCache().getFont( fontKey, Font.PLAIN, 240, "", null ).getReferenceBytes();
        // Spaces are removed because the name becomes a PDF name token, e.g. Times New Roman is
        // written as /TimesNewRoman; /DA and /DR use the same stripped name.
        fontName = fontName.replace( " ", "" );
        // /DA selects the font and its whole point size, and 0 g sets black gray fill for the
        // typed text.
        os.writeASCII( "/DA(/" + fontName + " " );
        os.writeIntAsString( this.font.getLayout().getPointSize() );
        os.writeASCII( " Tf 0 g)" ); //set size
        os.writeASCII( "/DR<</Font<</" + fontName + " " );
        os.write( fontRef );
        os.writeASCII( ">>>>" );
    }

    /**
     * Escapes backslashes and parentheses for use inside a PDF literal string.
     */
    private static String escapeString( String text )
    {
        if( text == null )
        {
            return null;
        }
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            if( c == '(' || c == ')' || c == '\\' )
            {
                sb.append( '\\' );
            }
            sb.append( c );
        }
        return sb.toString();
    }
}
