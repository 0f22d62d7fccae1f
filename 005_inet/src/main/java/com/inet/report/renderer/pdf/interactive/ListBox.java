/*
 * Builds a scrolling list choice field that spans its whole cell and has a single normal
 * appearance stream painted by BorderPainter. drawAppearance must run before writing, because it
 * stores the font context that writeContent needs for the /DA and /DR entries. The dictionary also
 * lists the options under /Opt and writes /V only for a value found among them.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.interactive.painters.BorderPainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

public class ListBox extends FormField {

    private String value;

    /**
     * Shared by all list boxes; unnamed ones become list0, list1 and so on.
     */
    private static int nameCounter = 0;

    /**
     * Stored by drawAppearance and read without a null check in writeContent, which fixes the
     * required call order.
     */
    private FontContext fontContext;

    /**
     * @param doc the PDF document
     * @param options the string array specifying allowed options
     * @param parent a grouping parent object
     * @param fieldName the name, or null
     */
    public ListBox( PdfDocument doc, String[] options, FieldGroup parent, String fieldName ) {
        super(
               doc,
               options,
               FieldType.LIST,
               fieldName != null ? fieldName : FieldType.LIST.getNamePrefix() + nameCounter++,
               FieldFlags.getFlagsFor( FieldType.LIST ), parent );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawAppearance( double x, double y, double width, double height, CellBorder border, FontContext fontContext ) {
        this.fontContext = fontContext;
        double xPdf = x;
        // y is the cell top: y=500, height=60 puts the bottom-left corner at 500-60 = 440.
        double yPdf = y - height;

        double w = width;
        double h = height;

        PdfAnnotation annot =
                            getDocument().getFactory().createAnnotation( xPdf, yPdf, w, h, border, fontContext );
        // With only one state added, AppearanceDict writes the key followed directly by the stream
        // reference instead of an On/Off sub-dictionary.
        AppearanceDict appearanceDict = getDocument().getFactory().createAppearanceDict( null, 1, "N" ); //$NON-NLS-1$
        {
            // create the single appearance state for this annotation
            AppearanceStream appearanceOffState = getDocument().getFactory().createAppearanceStream( "", w, h, border, fontContext ); //$NON-NLS-1$
            appearanceOffState.setPainter( new BorderPainter() );
            appearanceDict.addState( appearanceOffState );
            annot.setAppearanceDict( appearanceDict );
        }

        setAppearance( annot );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream out ) {
        super.writeContent( out );

        if( isValueInOptions() ) {
            // The value is escaped the same way as the options, so it matches the literal form
            // written in /Opt.
            out.writeASCII( "/V(" + escapeLiteral( value ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
            out.write( '\n' );
        }
        String[] options = getOptions();
        if( options != null ) {
            out.writeASCII( "/Opt[" ); //$NON-NLS-1$
            out.write( '\n' );
            // Each option goes on its own line as an escaped literal, in the order returned by
            // getOptions.
            for( int i = 0; i < options.length; i++ ) {
                out.write( '(' );
                out.writeASCII( escapeLiteral( options[i] ) );
                out.write( ')' );
                out.write( '\n' );
            }
            out.write( ']' );
            out.write( '\n' );
        }
        int structP = getStructParent();
        if( structP != -1 ) {
            out.writeASCII( "/TU(" + escapeLiteral( getFieldName() ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
            out.write( '\n' );
        }

        String name = fontContext.getFontLayout().getName();
        // Unlike ComboBox, the font resource is requested under the plain layout name, and its
        // cached bytes become the value of the /DR font entry.
        byte[] fRes =
                      getDocument().getFontResources().createFontResource( name, 0,
                                                                           240, "", null ).getCachedBytes(); //$NON-NLS-1$
        // Spaces are stripped so the name is a single PDF name token: Arial Bold becomes
        // /ArialBold in /DA and /DR.
        String name9 = name.replace( " ", "" ); //$NON-NLS-1$ //$NON-NLS-2$
        // Size 0 lets the viewer choose the font size automatically; 0 g sets black text.
        out.writeASCII( "/DA(/" + name9 + " 0 Tf 0 g)" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        out.writeASCII( "/DR<</Font<</" + name9 + " " ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        out.write( fRes );
        out.writeASCII( ">>>>" ); //$NON-NLS-1$

    }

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
     * Escapes (, ) and \ with a backslash so option texts survive inside PDF literal strings; null
     * stays null.
     */
    private static String escapeLiteral( String text ) {
        if( text == null ) {
            return text;
        }
        StringBuilder result = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( c == '(' || c == ')' || c == '\\' ) {
                result.append( '\\' );
            }
            result.append( c );
        }
        return result.toString();
    }

}
