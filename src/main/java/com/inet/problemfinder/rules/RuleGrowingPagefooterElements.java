/*
 * Flags any element that can grow while it sits in a section of type 4, and offers an action that
 * switches growing off. The check casts the element's parent to Section, so each element passed in
 * must sit directly in a section. When that section is itself suppressed, the finding is lowered
 * from a warning to an info; otherwise it is a warning. A null return means the element needs no
 * warning.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Section;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * check for growing pagefooter elements as this might not work
 */
public class RuleGrowingPagefooterElements extends AbstractRuleElement
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, final Element element )
    {
        Section section = (Section)element.getParent();
        // Both conditions must hold: a non-growing element in such a section, or a growing one
        // elsewhere, yields null.
        if( section.getType() == 4 && element.isCanGrow() )
        {
            AbstractAction action =
                new AbstractAction( Msg.getMsg( "ProblemFinder.Rule.PageFooterCanGrow.AutofixDetail" ) )
                {
                    @Override
                    public void actionPerformed( ActionEvent e )
                    {
                        // The can-grow formula is cleared together with the flag, so the fix
                        // removes both of the element's growth settings rather than just the
                        // static one.
                        element.setCanGrow( false );
                        element.setCanGrowFormula( null );
                    }
                };
            ProblemFinderWarning.Type type = ProblemFinderWarning.Type.WARNING;
            if( section.isSuppress() )
            {
                type = ProblemFinderWarning.Type.INFO;
            }
            String name = Msg.getElementDisplayName( element );
            String description = Msg.getMsg( "ProblemFinder.Rule.PageFooterCanGrow.warn", name );
            return new ProblemFinderWarningImpl( element, type, this, description, name, action );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return Msg.getMsg( "ProblemFinder.Rule.PageFooterCanGrow.label" );
    }

}
