package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.AbstractFontElement;
import com.inet.report.AbstractLineElement;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Line;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

/**
 * Checks if there is an element that is too small to be displayed, like lines with a width and height of nearly zero.
 *
 * @see ToSmallFixAction
 */
public class RuleElementToSmall extends AbstractRuleElement {

    /**
     * Flags elements 30 twips or less in height, or, when height is no issue, in width; suppressed
     * elements or sections give INFO instead of WARNING.
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Element element ) {
        ProblemFinderWarning pfw = null;
        // crosstabs and elements inside crosstabs are not checked
        if( element instanceof CrossTab || element.isInCrossTab() ) {
            return null;
        }
        // check if this element is a line that ends at another section (not on the same section it is on)
        boolean endsInOtherSection = false;
        if( element instanceof AbstractLineElement ) {
            Section endSection = ( (AbstractLineElement)element ).getEndSection();
            // A line ending in another section spans sections, so its small size within this
            // section is expected.
            if( endSection != null && endSection != element.getParent() ) {
                endsInOtherSection = true;
            }
        }
        String name = Msg.getElementDisplayName( element );

        // check if the element is on a section that should not be printed. Then we only want informations, not warnings
        Object parent = element.getParent();
        boolean suppressed = element.isSuppress();
        if( !suppressed && parent instanceof Section ) {
            suppressed = ( (Section)parent ).isSuppress();
        }
        ProblemFinderWarning.Type messageType = ProblemFinderWarning.Type.WARNING;
        if( suppressed ) {
            messageType = ProblemFinderWarning.Type.INFO;
        }
        // handle lines (element type 37)
        if( element.getType() == 37 ) {
            // A line is flagged only when both dimensions are at most 30, since a horizontal or
            // vertical line is legitimately thin in one.
            if( !endsInOtherSection && element.getHeight() <= 30 && element.getWidth() <= 30 ) {
                ToSmallFixAction action = new ToSmallFixAction( engine, element, true );
                String msg = Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.warnLine", name );
                pfw = new ProblemFinderWarningImpl( element, messageType, this, msg, name, action );
            }
        } else {
            boolean canGrow = element.isCanGrow() || ( element.getCanGrowFormula() != null && !element.getCanGrowFormula().isEmpty() );
            // check if the element will probably grow, then no warning should be displayed.
            if( !endsInOtherSection && !canGrow && element.getHeight() <= 30 ) {
                ToSmallFixAction action = new ToSmallFixAction( engine, element, false );
                String msg = Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.warnHeight", name );
                pfw = new ProblemFinderWarningImpl( element, messageType, this, msg, name, action );
                // otherwise check the width
            } else if( element.getWidth() <= 30 ) {
                ToSmallFixAction action = new ToSmallFixAction( engine, element, true );
                String msg = Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.warnWidth", name );
                pfw = new ProblemFinderWarningImpl( element, messageType, this, msg, name, action );
            }
        }
        return pfw;
    }

    /**
     * Sets the width to 300 when widthButNoHeight is true, otherwise sets the height to the font height
     * (300 for elements without a font).
     */
    private class ToSmallFixAction extends AbstractAction {

        private Element element;

        private boolean widthButNoHeight;

        private Engine engine;

        /**
         * widthButNoHeight selects which dimension the fix enlarges.
         */
        public ToSmallFixAction( Engine engine, Element element, boolean widthButNoHeight ) {
            super( Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.AutofixDetail" ) );
            this.engine = engine;
            this.element = element;
            this.widthButNoHeight = widthButNoHeight;
        }

        @Override
        public void actionPerformed( ActionEvent event ) {
            if( widthButNoHeight ) {
                try {
                    // After widening to 300, a Line that overshoots the printable width is shifted
                    // left by the same 300; other elements are left overhanging.
                    element.setWidth( 300 );
                    ReportProperties rp = engine.getReportProperties();
                    int realWidth = rp.getPaperWidth() - rp.getMarginLeft() - rp.getMarginRight();
                    // move the line back if it now reaches beyond the printable width
                    if( element.getX() + element.getWidth() > realWidth && element instanceof Line ) {
                        element.setX( element.getX() - 300 );
                        ( (Line)element ).setX2( ( (Line)element ).getX2() - 300 );
                    }
                } catch( ReportException e ) {
                }
            } else {
                int height = 300;
                if( element instanceof AbstractFontElement ) {
                    Font font = new Font( ( (AbstractFontElement)element ).getFontName(), ( (AbstractFontElement)element ).getFontStyle(),
                                          ( (AbstractFontElement)element ).getFontSizeTwips() );
                    // A JLabel supplies font metrics; the result uses the twips font size as in
                    // the check.
                    FontMetrics metrics = new JLabel().getFontMetrics( font );
                    height = metrics.getAscent() + metrics.getDescent();
                }
                element.setHeight( height );
            }
        }
    }

    @Override
    public String getRuleLabel() {
        return Msg.getMsg( "ProblemFinder.Rule.ElementToSmall.label" );
    }
}
