/*
 * Compares pairs of elements, supplied by the base class, and warns when both have the same type,
 * X, Y, height and width and neither is suppressed by flag or formula. The warning is attached to
 * the first element, and its ElementDeleteAction removes the second element from its section.
 * findErrors runs the base class walk and then drops duplicate warnings before returning the same
 * list object.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning.Severity;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Section;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * This rule checks for elements with the same type, position and size.
 * 
 *
 */
public class OverlappingElementsRule extends AbstractRuleElementPair
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.ElementsOverlap.label" );//$NON-NLS-1$
    }

    /**
     * Check if the given elements have the same type, position and size and are both not suppressed.
     */
    @Override
    protected ProblemFinderWarning checkElementPair( Engine report, Element e1, Element e2 )
    {
        // All five values must match exactly. A difference of 1 in any of them means no warning.
        if( e1.getType() == e2.getType() )
        {
            if( e1.getX() == e2.getX() )
            {
                if( e1.getY() == e2.getY() )
                {
                    if( e1.getHeight() == e2.getHeight() )
                    {
                        if( e1.getWidth() == e2.getWidth() )
                        {
                            // The presence of any suppress formula object, even an empty one,
                            // excludes the pair, just as the suppress flag does.
                            if( e1.isSuppress() || e1.getSuppressFormula() != null )
                            {
                                return null;
                            }
                            if( e2.isSuppress() || e2.getSuppressFormula() != null )
                            {
                                return null;
                            }
                            String elementDescription = ProblemFinderMessages.describeElement( e1 );
                            String warningMessage = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.ElementsOverlap.warning",
                                                                                         elementDescription ); //$NON-NLS-1$
                            // The warning points at e1, but the action deletes e2, so applying it
                            // keeps the first element of the pair.
                            AbstractAction action = new ElementDeleteAction( e2 );
                            return new DefaultProblemFinderWarning( e1, Severity.WARNING, this, warningMessage,
                                                                    elementDescription, action );

                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The action keeps one element and, when performed, removes it from its parent, which is cast
     * to Section.
     */
    private static class ElementDeleteAction extends AbstractAction
    {

        private Element element;

        /**
         * @param elementToDelete the element to remove from its section
         */
        public ElementDeleteAction( Element elementToDelete )
        {
            super( ProblemFinderMessages.getMessage( "ProblemFinder.Rule.ElementsOverlap.AutofixDetail" ) ); //$NON-NLS-1$

            this.element = elementToDelete;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent e )
        {
            Section s = (Section)element.getParent();
            s.remove( element );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine report )
    {
        // Duplicates, as judged by the warnings' equals and hashCode, are removed in place. The
        // list's order afterwards follows HashSet iteration, not the order the base class
        // produced.
        List<ProblemFinderWarning> warningsOrig = super.findErrors( report );
        HashSet<ProblemFinderWarning> warnings = new HashSet<ProblemFinderWarning>( warningsOrig );//filter out duplicates.
        warningsOrig.clear();
        warningsOrig.addAll( warnings );
        return warningsOrig;
    }

}
