/*
 * Builds a check box field whose widget is a 16 by 16 square near the left edge of its cell, with
 * a normal (N) and a down (D) appearance dictionary that each hold an On and an Off stream painted
 * by CheckmarkPainter. drawAppearance has to run before the field is written so that it carries
 * its annotation. writeContent then adds /Parent, /StructParent and /TU after the FormField
 * output. The normal streams are cached and reused on later draws, while the down streams are
 * built again on each call.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.interactive.painters.CheckmarkPainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;

/**
 * A check box form field with a normal and a down appearance.
 */
public class CheckBox extends FormField {

    /**
     * Shared by all check boxes and incremented only when no name is given, so unnamed boxes are
     * named checkbox0, checkbox1 and so on.
     */
    private static int nameCounter = 0;

    /**
     * Caches the normal On and Off streams so that a second drawAppearance call reuses them
     * instead of creating new ones.
     */
    private AppearanceStates states;

    /**
     * @param doc the PDF document
     * @param options the string array specifying allowed options
     * @param parent a grouping parent object
     * @param fieldName the name, or null
     */
    public CheckBox( PdfDocument doc, String[] options, FieldGroup parent, String fieldName ) {
        super( doc, options, FieldType.CHECKBOX,
               fieldName != null ? fieldName : FieldType.CHECKBOX.getNamePrefix() + nameCounter++,
               FieldFlags.getFlagsFor( FieldType.CHECKBOX ), parent );

        states = new AppearanceStates();
    }

    @Override
    public void drawAppearance( double x, double y, double width, double height, CellBorder border, FontContext fontContext ) {

        // Places the box 10 units right of x and centers it vertically: for x=100, y=500,
        // height=40 the box starts at 110, 472 and spans 472 to 488, centered on 480, the middle
        // of the cell.
        double xPdf = x + 18 - 8; // we are always on the left side
        double yPdf = y - height / 2 - 16 / 2; // bottom left
        double w = 16;
        double h = 16;
        PdfAnnotation annot = getDocument().getFactory().createAnnotation( xPdf, yPdf, w, h, border, fontContext );

        String on = ""; //$NON-NLS-1$
        String[] options = getOptions();
        if( options != null && options.length != 0 ) {
            // The first option becomes the on-state name; with no options it stays empty.
            on = options[0];
        }
        
        AppearanceDict appearanceDict = getDocument().getFactory().createAppearanceDict( on, 2, "N" ); //$NON-NLS-1$
        {
            // create the ON-state for this annotation
            AppearanceStream appearanceOnState = states.getOnAppearance();
            if( appearanceOnState == null ) {
                appearanceOnState = getDocument().getFactory().createAppearanceStream( "On", w, h, border, fontContext ); //$NON-NLS-1$
                states.setOnAppearance( appearanceOnState );
            }
            // add the checkmark font
            getDocument().getFontResources().createFontResource( "ZapfDingbats", 0, 240, "", appearanceOnState );
            appearanceOnState.setPainter( new CheckmarkPainter() );
            
            // create the OFF-state
            AppearanceStream appearanceOffState = states.getOffAppearance();
            if( appearanceOffState == null ) {
                appearanceOffState = getDocument().getFactory().createAppearanceStream( "Off", w, h, border, fontContext );
                states.setOffAppearance( appearanceOffState );
            }
            appearanceOffState.setPainter( new CheckmarkPainter() );
            
            appearanceDict.addState( appearanceOnState );
            appearanceDict.addState( appearanceOffState );
            
            annot.setAppearanceDict( appearanceDict );
        }

        {
            // create the ON-state for this annotation
            AppearanceDict appearanceDict2 = getDocument().getFactory().createAppearanceDict( on, 2, "D" ); //$NON-NLS-1$
            
            // The down-state streams are not cached, so each call builds new On and Off streams
            // and a new ZapfDingbats font resource for the On stream.
            AppearanceStream appearanceOnState = getDocument().getFactory().createAppearanceStream( "On", w, h, border, fontContext ); //$NON-NLS-1$
            getDocument().getFontResources().createFontResource( "ZapfDingbats", 0, 240, "", appearanceOnState );
            appearanceOnState.setPainter( new CheckmarkPainter() );
            
            // create the OFF-state
            AppearanceStream appearanceOffState = getDocument().getFactory().createAppearanceStream( "Off", w, h, border, fontContext );
            appearanceOffState.setPainter( new CheckmarkPainter() );
            
            appearanceDict2.addState( appearanceOnState );
            appearanceDict2.addState( appearanceOffState );
            
            annot.setAppearanceDict( appearanceDict2 );
        }

        // After the appearance dictionaries are attached, the rectangle is replaced by one
        // starting 36 units right of x and 64 units narrower: x=100, width=200 gives a rectangle
        // at 136 with width 136.
        annot.setRectangle( new Rectangle2D.Double( x + 18 * 2, y, width - 32 * 2, height ) );
        setAppearance( annot );
    }
    
    @Override
    protected void writeContent( MemoryStream out ) {
        super.writeContent( out );

        FieldGroup parent = getParent();
        // A parent that is the AcroForm root is not referenced; only intermediate groups get a
        // /Parent entry.
        if( parent != null && parent.getType() != FieldType.ACROFORM ) {
            out.writeASCII( "/Parent " ); //$NON-NLS-1$
            out.writeIntAsString( parent.getObjectNumber() );
            out.writeASCII( " 0 R" ); //$NON-NLS-1$
        }

        int structP = getStructParent();
        if( structP != -1 ) {
            out.writeASCII( "/StructParent " ); //$NON-NLS-1$
            out.writeIntAsString( structP );
            out.write( '\n' );

            // /TU carries the escaped field name as the user-facing description and is written
            // only together with /StructParent.
            out.writeASCII( "/TU(" + escapeLiteral( getFieldName() ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
            out.write( '\n' );
            
        }
    }

    @Override
    public boolean isToggle() {
        return true;
    }

    /**
     * Backslash-escapes the characters that end or escape a PDF literal string, so a(b) becomes
     * a\(b\); null passes through as null.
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
