/*
 * Builds a PDF list-box form field. The constructor fixes the list type, a given or generated name
 * and the default list flags. attachAnnotations then creates a widget annotation whose normal
 * appearance is a single form painted by ListBoxPainter, and stores the font context.
 * writeInternal0 appends the selected value, the options, the alternate name and the font entries
 * after the base dictionary. attachAnnotations must run before writeInternal0, which reads the
 * stored font context.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.interactive.painters.ListBoxPainter;
import com.inet.report.renderer.pdf.model.PDFAnnotation;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFForm;
import com.inet.report.util.MemoryStream;

import java.awt.geom.Rectangle2D;

/**
 * List field.
 *
 */
public class PDFListField extends PDFAnnotField
{
    /**
     * Static counter shared by all instances, used only to build names for unnamed fields.
     */
    private static int count;

    private String selectedVal;
    private FontContext fontContext;

    public PDFListField( PDFContext context, String[] values, PDFGroupField parent, String name )
    {
        // A null name becomes "list" plus the counter, so the first two unnamed fields are list0
        // and list1. The default flags for LIST fall through to 0, which equals FLAG_NOT_DEFINED,
        // so the base class writes no /Ff.
        super( context, values, FieldType.LIST, name != null ? name : FieldType.LIST.getFieldName() + count++, PDFFieldPropertiesValue.getDefaultFlags( FieldType.LIST ), parent );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void attachAnnotations( double left, double top, double width, double height, Adornment adornment, FontContext context )
    {
        this.fontContext = context;
        Rectangle2D rect;
        // PDF rectangles start at the bottom edge, so y is top minus height: top 700 and height 50
        // give y 650.
        rect = new Rectangle2D.Double( left, top - height, width, height );

        PDFAnnotation annot = getContext().getObjectFactory().getWidgetAnnot( rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight(), adornment, context );
        PDFAPObject ap = getContext().getObjectFactory().getAPObject( null, 1, "N" );
        PDFForm form = getContext().getObjectFactory().createXForm( "", rect.getWidth(), rect.getHeight(), adornment, context );
        form.setPainter( new ListBoxPainter() );
        ap.addForm( form );
        annot.addAppearenceObj( ap );
        setAnnot( annot );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeInternal0( MemoryStream dictStream )
    {
        super.writeInternal0( dictStream );
        // /V is written only when the selected value is one of the options.
        if( isSelectedValueAvailable() )
        {
            dictStream.writeASCII( "/V(" + escapeLiteral( selectedVal ) );
            // Byte 41 is ')', closing the literal string opened above; 40 is '(' and 93 is ']'.
            dictStream.write( 41 );
            dictStream.write( 10 );
        }
        String[] values = getValues();
        if( values != null )
        {
            dictStream.writeASCII( "/Opt[" );
            dictStream.write( 10 );
            for( int i = 0; i < values.length; i++ )
            {
                dictStream.write( 40 );
                dictStream.writeASCII( escapeLiteral( values[i] ) );
                dictStream.write( 41 );
                dictStream.write( 10 );
            }
            dictStream.write( 93 );
            dictStream.write( 10 );
        }
        // The field name is reused as the alternate name whenever a struct parent index other than
        // -1 is set.
        if( getStructParentIndex() != STRUCT_INDEX_NOT_DEFINED )
        {
            // alternate field name
            dictStream.writeASCII( "/TU(" + escapeLiteral( getFieldName() ) + ")" );
            dictStream.write( 10 );
        }

        // font definition
        String fontName = fontContext.getFontLayout().getName();
        // Spaces are stripped so that /DA and /DR use the same resource name, for example Times
        // New Roman becomes /TimesNewRoman. The 0 in /DA requests automatic font sizing.
        byte[] fontRef = getContext().getFontHandler().getPDFFont( fontName, 0, 240, "", null ).getObjectID();
        // notate the font to a correct form.
        String notatedFontName = fontName.replace( " ", "" );
        // write DA
        dictStream.writeASCII( "/DA(/" + notatedFontName + " 0 Tf 0 g)" );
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
            // A backslash is prefixed to each special character, so a(b becomes a\(b.
            if( c == '(' || c == ')' || c == '\\' )
            {
                sb.append( '\\' );
            }
            sb.append( c );
        }
        return sb.toString();
    }

    /**
     * This is a linear search. It returns false when there is no selection, when there are no
     * options, or when the selection matches no option.
     */
    private boolean isSelectedValueAvailable()
    {
        String[] values = getValues();
        if( selectedVal != null && values != null )
        {
            for( int i = 0; i < values.length; i++ )
            {
                if( selectedVal.equals( values[i] ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

}
