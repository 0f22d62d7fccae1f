/*
 * Builds a drop-down choice field that has no appearance streams of its own. drawAppearance only
 * creates a widget annotation covering the cell and remembers the font context. writeContent later
 * uses that font to emit /DA and /DR, lists the options under /Opt, and writes /V only when the
 * value equals one of them.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

public class ComboBox extends FormField {

    private String value;

    /**
     * Shared by all combo boxes; an unnamed box gets cbox followed by the next counter value, such
     * as cbox0.
     */
    private static int nameCounter = 0;

    /**
     * Set only by drawAppearance and dereferenced by writeContent, so drawAppearance must run
     * before the field is written.
     */
    private FontContext fontContext;

    /**
     * @param doc the PDF document
     * @param options the string array specifying allowed options
     * @param parent a grouping parent object
     * @param fieldName the name, or null
     */
    public ComboBox( PdfDocument doc, String[] options, FieldGroup parent, String fieldName ) {
        super(
               doc,
               options,
               FieldType.COMBOBOX,
               fieldName != null ? fieldName : FieldType.COMBOBOX.getNamePrefix() + nameCounter++,
               FieldFlags.getFlagsFor( FieldType.COMBOBOX ), parent );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawAppearance( double x, double y, double width, double height, CellBorder border, FontContext fontContext ) {
        this.fontContext = fontContext;
        double xPdf = x;
        // y is the cell top, so the annotation's bottom-left corner is y minus height: y=500,
        // height=20 places it at 480.
        double yPdf = y - height;

        double w = width;
        double h = height;

        PdfAnnotation annot =
                            getDocument().getFactory().createAnnotation( xPdf, yPdf, w, h, border, fontContext );
        setAppearance( annot );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream out ) {
        super.writeContent( out );

        if( isValueInOptions() ) {
            // The value is escaped so that parentheses or backslashes in it cannot end the literal
            // early.
            out.writeASCII( "/V(" + escapeLiteral( value ) ); //$NON-NLS-1$
            out.write( ')' );
            out.write( '\n' );
        }
        String[] options = getOptions();
        if( options != null ) {
            out.writeASCII( "/Opt[" ); //$NON-NLS-1$
            out.write( '\n' );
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
        String resourceName = name + "_NOT_EMB_"; //$NON-NLS-1$
        // The font resource is requested under the layout name with a _NOT_EMB_ suffix, and its
        // cached bytes are copied into the /DR font dictionary.
        byte[] fRes = getDocument().getFontResources().createFontResource( resourceName, 0, 240, "", null ).getCachedBytes(); //$NON-NLS-1$
        // Spaces are removed to form the PDF resource name, so Times New Roman is referenced as
        // /TimesNewRoman in both /DA and /DR.
        String name9 = name.replace( " ", "" ); //$NON-NLS-1$ //$NON-NLS-2$
        // A font size of 0 in the default appearance string asks the viewer to auto-size the text,
        // and 0 g selects black.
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
        // The match is an exact, case-sensitive comparison against each option in turn.
        for( int i = 0; i < options.length; i++ ) {
            if( value.equals( options[i] ) ) {
                return true;
            }
        }
        return false;
    }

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
