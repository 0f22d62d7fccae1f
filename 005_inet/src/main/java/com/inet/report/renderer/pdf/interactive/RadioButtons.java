/*
 * Builds a radio button group that is written as a parent field whose /Kids array lists one child
 * field per button. drawAppearance first drops kids that do not fit the height. It then splits the
 * cell into equal rows and gives each remaining kid a 12 by 12 widget annotation. All buttons
 * share one cached On stream and one cached Off stream, and each kid's on-state name is the option
 * at the same index.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.interactive.painters.CheckBoxPainter;
import com.inet.report.renderer.pdf.model.AppearanceStream;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.Rectangle2D;
import java.util.List;

public class RadioButtons extends FieldGroup {

    private AppearanceStates states;

    private static int nameCounter = 0;

    /**
     * creates the radio buttons. 
     * @param doc the PDF document
     * @param options the String array specifying things to be added
     * @param parent the parent element
     * @param fieldName the name, or null
     */
    public RadioButtons( PdfDocument doc, String[] options, FieldGroup parent, String fieldName ) {
        super(
               doc,
               options,
               FieldType.RADIOBUTTONS,
               fieldName != null ? fieldName : FieldType.RADIOBUTTONS.getNamePrefix() + nameCounter++,
               FieldFlags.getFlagsFor( FieldType.RADIOBUTTONS ), parent );
        states = new AppearanceStates();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawAppearance( double x, double y, double width, double height, CellBorder border, FontContext fontContext ) {
        // Kids must already be added, and getOptions() must hold at least as many entries as the
        // kids that remain, since option i names kid i's on state.
        List<FormField2> ks = getKids();
        int kidsSize = ks != null ? ks.size() : 0;
        if( kidsSize == 0 ) {
            return;
        }
        // drop the kids that do not fit into the available height
        int maxSize = unscale( (int)height * 20, fontContext );
        // The row count is (int)height * 20 divided by the line height, truncated: height 36.7
        // with a 240 line height gives 720/240 = 3 rows, and any height below 12 gives 0 rows,
        // which removes every kid.
        if( maxSize < kidsSize ) {
            // Clearing the sublist removes the surplus kids from the group itself, so they are
            // also left out of the /Kids array when the group is written.
            ks.subList( maxSize, kidsSize ).clear();
            kidsSize = maxSize;
            if( ks.size() != kidsSize ) {
                throw new IllegalStateException( "--->size<---" );
            }
        }
        double oneCellHeight = height / kidsSize;
        double widthCheckBox = 12;
        double heightCheckbox = 12;
        double xc = 12;

        for( int i = 0; i < kidsSize; i++ ) {
            double xPdf = x + xc; // we are ALWAYS on the left side
            // Each box is centered in its row: for y=500, height=60 and 3 kids the rows are 20
            // high, and kid 1 gets yPdf = 500 - 20 - 10 - 6 = 464, spanning 464 to 476 around the
            // row middle 470.
            double yPdf = y - i * oneCellHeight - oneCellHeight / 2 - heightCheckbox / 2; // bottom left
            PdfAnnotation annot =
                                getDocument().getFactory().createAnnotation( xPdf, yPdf, widthCheckBox,
                                                                             heightCheckbox, border, fontContext );
            String on = getOptions()[i];
            AppearanceDict appearanceDict = getDocument().getFactory().createAppearanceDict( on, 2, "N" ); //$NON-NLS-1$
            {
                // create the ON-state for this annotation
                AppearanceStream appearanceOnState = states.getOnAppearance();
                // The On and Off streams are created for the first kid only, then reused by every
                // kid and by later calls, so a painter set here applies to all buttons.
                if( appearanceOnState == null ) {
                    appearanceOnState =
                                        getDocument().getFactory().createAppearanceStream( "On", widthCheckBox, heightCheckbox, //$NON-NLS-1$
                                                                                           border, fontContext );
                    states.setOnAppearance( appearanceOnState );
                }
                appearanceOnState.setPainter( new CheckBoxPainter() );
                AppearanceStream appearanceOffState = states.getOffAppearance();
                if( appearanceOffState == null ) {
                    appearanceOffState =
                                         getDocument().getFactory().createAppearanceStream( "Off", widthCheckBox, //$NON-NLS-1$
                                                                                            heightCheckbox, border, fontContext );
                    states.setOffAppearance( appearanceOffState );
                }
                appearanceOffState.setPainter( new CheckBoxPainter() );
                appearanceDict.addState( appearanceOnState );
                appearanceDict.addState( appearanceOffState );
                annot.setAppearanceDict( appearanceDict );
            }
            // The annotation rectangle then becomes the row, indented 36 units from x and 48 units
            // narrower than the cell.
            annot.setRectangle( new Rectangle2D.Double( x + 12 * 3, y - oneCellHeight * i, width - 24 * 2, oneCellHeight ) );
            FormField2 formField2 = ks.get( i );
            // FormField2.setAppearance ignores the annotation, so only kids whose class overrides
            // it, such as FormField, keep it.
            formField2.setAppearance( annot );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( MemoryStream out ) {
        super.writeContent( out );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getKidsKey() {
        return "/Kids["; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isToggle() {
        return true;
    }

    //----------------------------------------------------------------------
    //  Static utility methods
    //----------------------------------------------------------------------

    /**
     * Scale a setting
     * @param value the units 
     * @param fontContext the font context
     * @return the scaled units
     *
     */
    public static int scaleToUnits( int value, FontContext fontContext ) {
        return value * getLineHeight( fontContext );
    }

    private static int unscale( int value, FontContext fontContext ) {
        return value / getLineHeight( fontContext );
    }

    private static int getLineHeight( FontContext context ) {
        FontLayout fontLayout = context.getFontLayout();
        // The line height is ascent plus descent plus leading, with a floor of 240, so unscale
        // never divides by zero.
        int lh = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
        return Math.max( lh, 240 );
    }

}
