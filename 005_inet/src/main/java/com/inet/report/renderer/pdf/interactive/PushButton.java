/*
 * Builds a push button field whose widget covers its cell and shows one normal Off appearance
 * painted by CaptionPainter. When options are given, the constructor creates an action from the
 * first option with the default flag value. writeContent writes that action after the FormField
 * entries, followed by /TU when a structure parent is set.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.interactive.painters.CaptionPainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

public class PushButton extends FormField {

    /**
     * Null when the button was built without options; then no action is written.
     */
    private FormAction flags2;

    /**
     * Starts at the default of 4 from FieldFlags and is passed to the action factory.
     */
    private int flagValue = FieldFlags.getDefaultFlagValue();

    private static int nameCounter = 0;

    /**
     * @param doc the document
     * @param options optional
     * @param parent optional
     * @param fieldName name
     */
    public PushButton( PdfDocument doc, String[] options, FieldGroup parent, String fieldName ) {
        // The field flags for BUTTON are 0x10000 + 0x4 = 65540, which the base class writes as /Ff
        // 65540; unnamed buttons are named btnfield0, btnfield1 and so on.
        super( doc, options, FieldType.BUTTON, fieldName != null ? fieldName : FieldType.BUTTON.getNamePrefix() + nameCounter++,
               FieldFlags.getFlagsFor( FieldType.BUTTON ), parent );

        if( options != null && options.length != 0 ) {
            flags2 = getDocument().getFactory().createAction( flagValue, options[0] );
        }
    }

    @Override
    public void drawAppearance( double x, double y, double width, double height, CellBorder border, FontContext fontContext ) {
        double xPdf = x;
        double yPdf = y - height;

        double w = width;
        double h = height;

        PdfAnnotation annot =
                            getDocument().getFactory().createAnnotation( xPdf, yPdf, w, h, border, fontContext );
        // A single state means AppearanceDict writes /N with a direct stream reference rather than
        // an On/Off dictionary.
        AppearanceDict appearanceDict = getDocument().getFactory().createAppearanceDict( null, 1, "N" ); //$NON-NLS-1$
        // create the OFF-state for this annotation
        AppearanceStream appearanceOffState = getDocument().getFactory().createAppearanceStream( "Off", w, h, border, fontContext ); //$NON-NLS-1$
        appearanceOffState.setPainter( new CaptionPainter() );
        appearanceDict.addState( appearanceOffState );
        annot.setAppearanceDict( appearanceDict );
        setAppearance( annot );
    }

    @Override
    protected void writeContent( MemoryStream out ) {
        super.writeContent( out );

        if( flags2 != null ) {
            // The action is written inline into this button's dictionary.
            flags2.writeTo( out );
        }
        int structPa = getStructParent();
        if( structPa != -1 ) {
            out.writeASCII( "/TU(" + escapeLiteral( getFieldName() ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
            out.write( '\n' );
        }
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
