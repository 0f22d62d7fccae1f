/*
 * Reports a field as an info when it is neither flagged as used nor has any real references, with
 * no autofix attached. getFieldType returns the constant 15 to the base class, and the rule label
 * comes from the message bundle.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Engine;
import com.inet.report.Field;

/**
 * Check if field is used somewhere
 *
 */
public class RuleUnusedFields extends AbstractRuleField
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected ProblemFinderWarning check( Engine engine, Field field )
    {
        // Both tests must agree: a field flagged used or with any real reference produces no
        // warning.
        if( !field.isUsed() && field.getRealReferenceCount() == 0 )
        {
            String shortName = Msg.getFieldDisplayName( field );
            String description = Msg.getMsg( "ProblemFinder.Rule.UnusedField.warn", shortName );

            // The field's display name serves both in the message and as the warning's name.
            return new ProblemFinderWarningImpl( field, ProblemFinderWarning.Type.INFO, this, description, shortName );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFieldType()
    {
        return 15;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel()
    {
        return Msg.getMsg( "ProblemFinder.Rule.UnusedField.ShowDetail.label" );
    }

}
