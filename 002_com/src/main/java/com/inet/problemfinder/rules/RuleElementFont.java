/*
 * Warns when a fixed-size element is shorter than the text line its font needs. check skips
 * elements that can grow, either through the flag or through a non-empty grow formula. It measures
 * ascent plus descent with AWT font metrics: for a font element it uses the element's own font,
 * and for a Text element the tallest font among all parts of all paragraphs. createFontWarning
 * compares that height with the element height. When the element is too short, it attaches fix
 * actions that set the height or enable growing, and it lowers the warning to INFO in suppressed
 * sections.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.AbstractFontElement;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Paragraph;
import com.inet.report.Section;
import com.inet.report.Text;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Checks if text elements have a big enough height.
 *
 */
public class RuleElementFont extends AbstractRuleElement {

    /**
     * Returns null for any element that may grow, and for elements that are neither font elements
     * nor Text.
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Element element ) {
        // only check elements with fixed size
        if( element.isCanGrow() || ( element.getCanGrowFormula() != null && !element.getCanGrowFormula().isEmpty() ) ) {
            return null;
        }
        // check font height for this element
        if( element instanceof AbstractFontElement ) {
            AbstractFontElement el = (AbstractFontElement)element;
            // The Font is built from the name, the style and getFontSizeTwips, and the height used
            // is ascent plus descent from the default toolkit's metrics.
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics( new Font( el.getFontName(), el.getFontStyle(), el.getFontSizeTwips() ) );
            return createFontWarning( element, metrics.getAscent() + metrics.getDescent() );
        }
        // for text, check all paragraphs/parts and take the highest font
        else if( element instanceof Text ) {
            // Starts at 0, so a Text with no parts keeps height 0 and gives no warning for any
            // element height of 0 or more.
            int fontHeight = 0;
            Text text = (Text)element;
            for( int i = 0; i < text.getParagraphCount(); i++ ) {
                Paragraph p = text.getParagraph( i );
                for( int j = 0; j < p.getPartCount(); j++ ) {
                    // Every part of every paragraph is cast to AbstractFontElement before its font
                    // is read.
                    AbstractFontElement el = (AbstractFontElement)p.getPart( j );
                    FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics( new Font( el.getFontName(), el.getFontStyle(), el.getFontSizeTwips() ) );
                    int newFontHeight = metrics.getAscent() + metrics.getDescent();
                    if( newFontHeight > fontHeight ) {
                        fontHeight = newFontHeight;
                    }
                }
            }
            return createFontWarning( element, fontHeight );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel() {
        return Msg.getMsg( "ProblemFinder.Rule.ElementFont.Label" );
    }

    /**
     * Builds a warning only when fontHeight is greater than the element height; a font height of
     * 250 on an element 200 high is flagged, while 200 on 200 is not.
     */
    private ProblemFinderWarning createFontWarning( final Element element, final int fontHeight ) {
        if( fontHeight > element.getHeight() ) {
            // The parent is cast to Section, and its suppress flag and type decide the severity
            // and which fix actions are offered.
            Section section = (Section)element.getParent();
            // The actions capture element and fontHeight and change the element only when invoked;
            // this one sets the height to the measured value, 250 in the example above.
            AbstractAction fitHeight = new AbstractAction( Msg.getMsg( "ProblemFinder.Rule.ElementFont.AutofixDetail" ) ) {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    element.setHeight( fontHeight );
                }
            };
            AbstractAction growHeight = new AbstractAction( Msg.getMsg( "ProblemFinder.Rule.ElementFont.AutofixDetail2" ) ) {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    element.setCanGrow( true );
                }
            };
            ProblemFinderWarning.Type type = ProblemFinderWarning.Type.WARNING;
            // downgrade to info when section is marked to be suppressed
            if( section.isSuppress() ) {
                type = ProblemFinderWarning.Type.INFO;
            }
            String name = Msg.getElementDisplayName( element );
            String description = Msg.getMsg( "ProblemFinder.Rule.ElementFont.warn", name );
            // section type 4 gets no "can grow" autofix
            if( section.getType() != 4 ) {
                // Sections of type 4 get only the fit-height action; all other section types also
                // get the can-grow action.
                return new ProblemFinderWarningImpl( element, type, this, description, name, fitHeight, growHeight );
            } else {
                return new ProblemFinderWarningImpl( element, type, this, description, name, fitHeight );
            }
        }
        return null;
    }
}
