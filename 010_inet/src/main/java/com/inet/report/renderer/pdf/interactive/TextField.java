package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.interactive.painters.ResetStatePainter;
import com.inet.report.renderer.pdf.model.Annotation;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

/**
 * Implementation of a TextField for PDF Form widgets.
 */
public class TextField extends FormField
{

    private String value;

    /**
     * Static, so generated names stay unique across all documents in the JVM, not just within one;
     * access is not synchronized.
     */
    private static int fieldCounter = 0;

    private StyledFontKey font;

    /**
     * Creates a new instance
     * 
     * @param doc the owning document
     * @param content the current content, the first entry is used as value
     * @param interactiveContext the interactive context
     * @param name the name of the field or null to generate one
     */
    public TextField( PdfDocument doc, String[] content, InteractiveContext interactiveContext, String name )
    {
        // When no name is given, the counter is appended, for example "<type name>0", then "<type
        // name>1".
        super( doc, content, FormElement.FieldType.TEXT, name != null ? name : FormElement.FieldType.TEXT.getFieldName() + fieldCounter++, FieldFlags.forType( FormElement.FieldType.TEXT ),
                interactiveContext );
        // Only the first entry is used; null or empty content leaves /V out.
        if( content != null && content.length != 0 )
        {
            this.value = content[0];
        }
    }

    @Override
    public void createWidget( double x, double y, double w, double h, DocStyle style, StyledFontKey styledFont )
    {
        // Kept for writeFieldEntries, so createWidget must run before the field entries are
        // written, or font is null there.
        this.font = styledFont;
        // create the annotation box
        Annotation ann = getDocument().getAnnotationFactory().createAnnotation( x, y - h, w, h, style, styledFont );

        // create normal appearance stream
        final AnnotationDict apDict = getDocument().getAnnotationFactory().createAppearanceDict( null, 1, "N" );
        final AppearanceStream apOff = getDocument().getAnnotationFactory().createAppearanceStream( "", w, h, style, styledFont );
        apOff.setPainter( new ResetStatePainter() );

        apDict.addAppearance( apOff );
        ann.setAppearanceDict( apDict );
        setAnnotation( ann );
    }

    @Override
    protected void writeFieldEntries( MemoryStream out )
    {
        super.writeFieldEntries( out );
        if( value != null )
        {
            out.writeASCII( "/V(" + escapeLiteral( value ) );
            out.write( ')' );
            out.write( '\n' );
        }
        int structParent = getStructParent();
        if( structParent != -1 )
        {
            // add a reference to the tag
            out.writeASCII( "/StructParent " );
            out.writeIntAsString( structParent );
            out.write( '\n' );

            // add alternative name in case the field is empty
            out.writeASCII( "/TU(" + escapeLiteral( getFieldName() ) + ")" );
            out.write( '\n' );
        }

        // A non-embedded variant of the font is created only to get an object reference for /DR.
        String notEmbFont = font.getFont().getName() + "_NOT_EMB_";
        byte[] fontResource = getDocument().getFontManager().createFont( notEmbFont, 0, 240, "", null ).getReferenceBytes();

        // Spaces are removed because a PDF name token cannot contain them; /DA and /DR must use
        // the same name.
        String embFont = font.getFont().getName().replace( " ", "" );
        out.writeASCII( "/DA(/" + embFont + " " );
        // The integer point size is written, so fractional sizes are cut off.
        out.writeIntAsString( font.getFont().getPointSize() );
        out.writeASCII( " Tf 0 g)" );
        out.writeASCII( "/DR<</Font<</" + embFont + " " );
        out.write( fontResource );
        out.writeASCII( ">>>>" );
    }

    /**
     * Escapes the characters with a special meaning inside a PDF literal string.
     * 
     * @param text the text
     * @return the escaped text
     */
    static String escapeLiteral( String text )
    {
        StringBuilder builder = new StringBuilder( text.length() + 8 );
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            if( ch == '\\' || ch == '(' || ch == ')' )
            {
                builder.append( '\\' );
            }
            builder.append( ch );
        }
        return builder.toString();
    }

}
