package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.interactive.painters.ResetStatePainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

/**
 * Model class for PDF text fields.
 */
public class TextField extends FormField
{

    /**
     * The counter is static and not synchronized, so unnamed fields get names numbered across all
     * documents, such as the default name followed by 0, then 1.
     */
    private static int nameCounter;

    private String value;

    private FontContext fontContext;

    /**
     * Creates a text field.
     * @param document owner of this model objects
     * @param values label and selectable values
     * @param options container of parent model objects
     * @param name full qualified name of text field in document
     */
    public TextField( PdfDocument document, String[] values, FieldOptions options, String name )
    {
        // The first element of values becomes the initial value, and an empty or null array leaves
        // /V out.
        super( document, values, FieldDefinition.FieldType.TEXT, name != null ? name : FieldDefinition.FieldType.TEXT.getDefaultName() + nameCounter++, FieldFlags.getDefaultFlags( FieldDefinition.FieldType.TEXT ),
            options );
        if( values != null && values.length != 0 )
        {
            value = values[0];
        }
    }

    @Override
    public void createAppearance( double x, double bottom, double w, double h, CellBorder border, FontContext font )
    {
        this.fontContext = font;
        // The bottom argument is the lower edge, so the annotation is placed with bottom - h
        // passed as its y.
        com.inet.report.renderer.pdf.model.Annotation annotation =
            getOptions().getFormFactory().createAnnotation( x, bottom - h, w, h, border, font );

        com.inet.report.renderer.pdf.interactive.AppearanceDictionary appearance = getOptions().getFormFactory().createAppearanceDictionary( null, 1, "N" );

        AppearanceStream offAppearance = getOptions().getFormFactory().createAppearanceStream( "", w, h, border, font );
        offAppearance.setPainter( new ResetStatePainter() );

        appearance.addStream( offAppearance );

        annotation.setAppearance( appearance );

        setAnnotation( annotation );
    }

    @Override
    protected void writeEntries( MemoryStream stream )
    {
        super.writeEntries( stream );
        if( value != null )
        {
            // write the selected value
            stream.writeASCII( "/V(" + escapeLiteral( value ) );
            stream.write( ')' );
            stream.write( '\n' );
        }

        // write the StructParent key only if the field has a structure parent
        int structPar = getStructParent();
        if( structPar != -1 )
        {
            stream.writeASCII( "/StructParent " );
            stream.writeIntAsString( structPar );
            stream.write( '\n' );
            // write TU key
            stream.writeASCII( "/TU(" + escapeLiteral( getFieldName() ) + ")" ); // Add the name as description
            stream.write( '\n' );
        }

        // fontContext is set only in createAppearance, so writeEntries must run after
        // createAppearance or this line fails.
        String fontName = fontContext.getFontLayout().getName();

        // create new not-embedded font for field appearance
        String notEmbFontName = fontName + "_NOT_EMB_";

        // The _NOT_EMB_ suffix requests a separate, non-embedded font entry that the field can use
        // when viewers regenerate its appearance.
        byte[] fontRef = getOptions().getFontManager().getFont( notEmbFontName, 0, 240, "", null ).getReference();
        // The spaces are removed because a PDF name in /DA and /DR cannot contain spaces. Both
        // entries must use the same stripped name.
        fontName = fontName.replace( " ", "" );

        // write DA (default appearance) entry with the not-embedded font
        stream.writeASCII( "/DA(/" + fontName + " " );
        stream.writeIntAsString( fontContext.getFontLayout().getSizePoints() );
        stream.writeASCII( " Tf 0 g)" );
        // write DR (default resources) dict with the font
        stream.writeASCII( "/DR<</Font<</" + fontName + " " );
        stream.write( fontRef );
        stream.writeASCII( ">>>>" );

    }

    /**
     * Escapes backslashes and parentheses for use inside a PDF literal string.
     * @param text the text, can be null
     * @return the escaped text
     */
    private static String escapeLiteral( String text )
    {
        if( text == null )
        {
            return text;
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
