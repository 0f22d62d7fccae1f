/*
 * Flags an element whose right edge goes past the usable width of its section and offers an action
 * that moves or shrinks it back inside. check derives the width limit from the report properties
 * and compares it with x plus width. It skips crosstabs and elements inside them, and lowers the
 * warning to INFO when the section is suppressed. ElementFitAction applies the limit later: it
 * first shrinks an element that is wider than the limit, then aligns its right edge with the
 * limit.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Picture;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Checks if an element is partly outside of the section.
 * 
 *
 */
public class RuleElementOutOfSection extends AbstractRuleElement {

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Element element ) {
        // For a subreport that is not on demand, the limit is the width of its subreport element.
        // Otherwise it is the paper width minus both margins, for example 12000 - 1000 - 1000 =
        // 10000.
        int maxLength = 0;
        Section section = (Section)element.getParent();
        try {
            ReportProperties rp = engine.getReportProperties();
            if( engine.isSubEngine() && !engine.getSubReportElement().isOnDemand() ) {
                maxLength = engine.getSubReportElement().getWidth();
            } else {
                maxLength = rp.getPaperWidth() - rp.getMarginLeft() - rp.getMarginRight();
            }
            //adjust length to label width if label format is in use (section type 2)
            if( rp.isFormatWithMultipleColumns() && section.getType() == 2 ) {
                // In multi-column label format, sections of type 2 use the label width instead,
                // replacing either value above.
                maxLength = rp.getLabelWidth();
            }
            // An element that exactly touches the limit passes. With a limit of 10000, x 8500 and
            // width 1500 give 10000 and no warning, while x 9000 gives 10500 and a warning.
            if( element.getX() + element.getWidth() <= maxLength ) {
                return null;
            }
            // crosstabs and elements inside crosstabs are not checked
            if( element instanceof CrossTab || element.isInCrossTab() ) {
                // This test comes after the bounds test, so crosstab elements are only skipped
                // once they overflow.
                return null;
            }
            AbstractAction autofixAction = new ElementFitAction( element, maxLength );
            ProblemFinderWarning.Type type = ProblemFinderWarning.Type.WARNING;
            // downgrade to info when section is marked to be suppressed
            if( section.isSuppress() ) {
                type = ProblemFinderWarning.Type.INFO;
            }
            String name = Msg.getElementDisplayName( element );
            String description = Msg.getMsg( "ProblemFinder.Rule.ElementOutOfSection.warn", name );
            return new ProblemFinderWarningImpl( element, type, this, description, name, autofixAction );
        } catch( ReportException e ) {
            // A ReportException while reading the properties gives no warning for this element.
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel() {
        return Msg.getMsg( "ProblemFinder.Rule.ElementOutOfSection.label" );
    }

    /**
     * Sets the element size to completely fit the page.
     * 
     *
     */
    class ElementFitAction extends AbstractAction {

        /**
         * The element and the limit are captured when the warning is built; the element changes
         * only when the action is performed.
         */
        private Element element;

        private int width;

        public ElementFitAction( Element el, int width ) {
            super( Msg.getMsg( "ProblemFinder.Rule.ElementOutOfSection.AutofixDetail" ) );
            this.element = el;
            this.width = width;
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            // make the element smaller to fit in the section
            if( width - element.getWidth() < 0 ) {
                // Shrinking happens only when the element is wider than the limit; a narrower
                // element is only moved.
                if( element instanceof Picture ) {
                    // The scale factor uses the width before it is changed, which is why the
                    // height is set first. A 12000 by 6000 picture with a limit of 10000 becomes
                    // 5000 high.
                    double coef = (double)width / element.getWidth();
                    Picture pic = (Picture)element;
                    pic.setHeight( (int)Math.floor( pic.getHeight() * coef ) );
                }
                // lines have x2 coordinate
                if( element instanceof AbstractLineElement ) {
                    // A line is narrowed by pulling x2 back by the overflow, instead of calling
                    // setWidth.
                    int previousX2 = ( (AbstractLineElement)element ).getX2();
                    ( (AbstractLineElement)element ).setX2( previousX2 - ( element.getWidth() - width ) );
                } else {
                    element.setWidth( width );
                }
            }
            // Puts the right edge on the limit. An element 1500 wide with a limit of 10000 moves
            // to x 8500, and an element shrunk to the limit width lands at x 0.
            element.setX( width - element.getWidth() );
            // For lines, the end point is then set to the limit itself.
            if( element instanceof AbstractLineElement ) {
                ( (AbstractLineElement)element ).setX2( width );
            }
        }
    }
}
