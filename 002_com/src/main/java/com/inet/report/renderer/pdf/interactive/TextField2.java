package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation2;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.interactive.painters.GraphicsStatePainter;
import com.inet.report.util.MemoryStream;

/**
 * This class use to store field data for text fields.
 */
public class TextField2 extends FormWidget
{

    private String value;

    private static int fieldCounter = 0;

    private TextAttributes textStyle;

    /**
     * @param document the document of this field
     * @param selectedValues the selected data for this field
     * @param group the field group of this field
     * @param fieldname the field name for this field
     */
    public TextField2( PdfDocument document, String selectedValues[], FieldGroup group, String fieldname )
    {
        // The static counter advances only when no field name is given, and it is shared by all
        // instances.
        super( document, selectedValues, FormField.FieldType.TEXT,
               fieldname != null ? fieldname : FormField.FieldType.TEXT.getFieldName() + fieldCounter++,
               FieldFlags.getFlagsForType( FormField.FieldType.TEXT ), group );
        // Only the first selected value is used; a null or empty array leaves value null, so no /V
        // is written.
        if( selectedValues != null && selectedValues.length != 0 )
        {
            value = selectedValues[0];
        }
    }

    @Override
    public void layoutWidget( double xPos, double yPos, double cellWidth, double cellHeight, BorderStyle border,
                              TextAttributes textStyle )
    {
        // remember textStyle for write body
        this.textStyle = textStyle;

        double width = cellWidth;
        double height = cellHeight;

        // The rectangle starts at yPos - height, e.g. yPos 500 and height 20 give 480.
        PdfAnnotation2 annotation = getDocument().getObjectFactory()
                .createAnnotation( xPos, yPos - height, width, height, border, textStyle );
        AppearanceDict appearance = getDocument().getObjectFactory()
                .createAppearanceDict( null, 1, "N" );

        AppearanceStream normalStream = getDocument().getObjectFactory()
                .createAppearanceStream( "", width, height, border, textStyle );
        normalStream.setPainter( new GraphicsStatePainter() );
        appearance.addState( normalStream );
        annotation.setAppearance( appearance );
        addAnnotation( annotation );
    }

    @Override
    protected void writeBody( MemoryStream out )
    {
        // textStyle is only set in layoutWidget, so writeBody must not run before layout or it
        // throws on textStyle.getFont().
        super.writeBody( out );
        if( value != null )
        {
            out.writeASCII( "/V(" + escapeLiteral( value ) );
            out.write( ')' );
            out.write( '\n' );
        }
        int structParentId = getStructParentId();
        // /StructParent and /TU are written only for a field registered in the structure tree.
        if( structParentId != -1 )
        {
            out.writeASCII( "/StructParent " );
            out.writeIntAsString( structParentId );
            out.write( '\n' );
            out.writeASCII( "/TU(" + escapeLiteral( getFieldName() ) + ")" );
            out.write( '\n' );
        }
        // reference a not embedded font as default resource of this field
        String name = textStyle.getFont().getName();
        String searchName = name + "_NOT_EMB_";
        byte[] reference =
            getDocument().getFontFactory().createFont( searchName, 0, 240, "", null ).getReferenceBytes();

        // /DA and /DR must use the same key, and spaces are stripped from it, e.g. "Times New
        // Roman" becomes TimesNewRoman.
        String resourceKey = name.replace( " ", "" );

        out.writeASCII( "/DA(/" + resourceKey + " " );
        // The default appearance sets the font at its point size and a fill gray of 0.
        out.writeIntAsString( textStyle.getFont().getPointSize() );
        out.writeASCII( " Tf 0 g)" );
        out.writeASCII( "/DR<</Font<</" + resourceKey + " " );
        out.write( reference );
        out.writeASCII( ">>>>" );

    }

    /**
     * Escapes the characters with a special meaning inside a PDF literal string.
     * @param text the text
     * @return the escaped text
     */
    private static String escapeLiteral( String text )
    {
        StringBuilder builder = new StringBuilder( text.length() + 8 );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            if( c == '\\' || c == '(' || c == ')' )
            {
                builder.append( '\\' );
            }
            builder.append( c );
        }
        return builder.toString();
    }

}
