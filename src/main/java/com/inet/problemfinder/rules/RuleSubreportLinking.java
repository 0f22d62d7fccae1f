package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.Subreport;
import com.inet.report.SubreportLink;

/**
 * Checks that the fields of each subreport link have matching value types.
 */
public class RuleSubreportLinking extends AbstractRuleElement {

    /**
     * Returns a warning for the first link whose main field type matches neither the sub field nor the prompt field type.
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Element element ) {
        if( !(element instanceof Subreport) ) {
            return null;
        }
        Subreport subreport = (Subreport)element;
        try {
            for( int i = 0; i < subreport.getSubreportLinkCount(); i++ ) {
                SubreportLink link = subreport.getSubreportLink( i );
                if( link == null ) {
                    continue;
                }
                int mainType = typeOf( link.getMainField() );
                if( mainType == typeOf( link.getSubField() ) || mainType == typeOf( link.getPromptField() ) ) {
                    continue;
                }
                String msg = Msg.getMsg( "ProblemFinder.Rule.SubreportLinking.warn" );
                String name = Msg.getElementDisplayName( element ) + " (" + subreport.getEngine().getReportTitle() + ")";
                return new ProblemFinderWarningImpl( element, ProblemFinderWarning.Type.WARNING, this, msg, name );
            }
        } catch( ReportException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        return null;
    }

    /**
     * The value type of a link field, -1 for a missing field.
     */
    private static int typeOf( Field field ) {
        return field != null ? field.getValueType() : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel() {
        return Msg.getMsg( "ProblemFinder.Rule.SubreportLinking.label" );
    }
}
