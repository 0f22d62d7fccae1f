package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.interactive.painters.TextBoxPainter;
import com.inet.report.renderer.pdf.model.PDFAnnotation;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFForm;
import com.inet.report.util.MemoryStream;

import java.awt.geom.Rectangle2D;

/**
 * Text field.
 *
 */
public class PDFTextField extends PDFAnnotField
{
    /**
     * This flag is never read in this class.
     */
    private static final boolean FONT_AUTOSCALING = false;
    private String value;

    /**
     * The counter is static, so generated names stay unique across all text fields.
     */
    private static int nameID = 0;
    private FontContext fontContext;

    /**
     * Create a new text field
     * @param context the context
     * @param values the values
     * @param parent the parent
     * @param name the name
     */
    public PDFTextField( PDFContext context, String[] values, PDFGroupField parent, String name )
    {
        super( context, values, FieldType.TEXT, name != null ? name : FieldType.TEXT.getFieldName() + nameID++, PDFFieldPropertiesValue.getDefaultFlags( FieldType.TEXT ), parent );
        if( values != null && values.length != 0 )
        {
            // Only the first value is used as the field value. An empty array leaves it null, and
            // /V is then omitted.
            value = values[0]; //if more than one occurs.
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attachAnnotations( double left, double top, double width, double height, Adornment adornment, FontContext context )
    {
        fontContext = context;
        // PDF measures y upward, so the lower-left corner is top minus height.
        Rectangle2D rect = new Rectangle2D.Double( left, top - height, width, height);
        PDFAnnotation annot = getContext().getObjectFactory().getWidgetAnnot(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight(), adornment, context);
        PDFAPObject ap = getContext().getObjectFactory().getAPObject(null, 1, "N");
        PDFForm form = getContext().getObjectFactory().createXForm("", rect.getWidth(), rect.getHeight(), adornment, context);
        //TODO: if the font is too large to be visible and fontAutoSizing is disabled: display "*** ..." instead.
        form.setPainter(new TextBoxPainter());

        ap.addForm(form);
        annot.addAppearenceObj(ap);
        setAnnot(annot);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeInternal0( MemoryStream dictStream )
    {
        super.writeInternal0( dictStream );
        if (value != null)
        {
            dictStream.writeASCII( "/V(" + escapeLiteral( value ));
            dictStream.write( 41 );
            dictStream.write( 10 );
        }
        int structParentIndex = getStructParentIndex();
        if( structParentIndex != STRUCT_INDEX_NOT_DEFINED )
        {
            // Text fields also write /StructParent, which links the widget to its entry in the
            // structure parent tree.
            dictStream.writeASCII( "/StructParent ");
            dictStream.writeIntAsString( structParentIndex );
            dictStream.write( 10 );
            dictStream.writeASCII( "/TU(" + escapeLiteral( getFieldName() ) + ")" );
            dictStream.write( 10 );
        }

        // font definition
        String fontName = fontContext.getFontLayout().getName();
        // The "_NOT_EMB_" suffix requests a separate, non-embedded font object, while the /DA name
        // uses the plain font name.
        String notEmbedded = fontName + "_NOT_EMB_";
        byte[] fontRef = getContext().getFontHandler().getPDFFont( notEmbedded, 0, 240, "", null ).getObjectID();

        // notate the font to a correct form.
        String notatedFontName = fontName.replace(" ", "");

        // write DA
        dictStream.writeASCII( "/DA(/" + notatedFontName + " " );
        // Unlike the list field, the text field uses the actual point size, so viewers do not
        // auto-size the text.
        dictStream.writeIntAsString( fontContext.getFontLayout().getSizePoints() );
        dictStream.writeASCII( " Tf 0 g)" );

        // write DR
        dictStream.writeASCII( "/DR<</Font<</" + notatedFontName + " " );
        dictStream.write( fontRef );
        dictStream.writeASCII( ">>>>" );

    }

    /**
     * Escapes the characters with a special meaning inside a PDF literal string.
     * @param text the text, can be null
     * @return the escaped text or null
     */
    private static String escapeLiteral( String text )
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
