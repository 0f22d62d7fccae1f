/*
 * Supplies one error code for every profile that extends it, and leaves each allow or deny
 * decision to the subclasses.
 */
package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.ReportErrorCode;

/**
 * Default implementation for {@link FormulaProfile}
 */
public abstract class BaseFormulaProfile implements FormulaProfile
{

    /**
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#getErrorFor(com.inet.report.formula.parser.
     *        com.inet.report.formula.parser.profiles.FormulaProfile.FeatureKind)
     */
    @Override
    public ReportErrorCode getErrorFor( FeatureKind feature )
    {
        // The same code comes back for every FeatureKind; ProfileChecker combines it with the node
        // position, a feature label and the profile's display name.
        return ReportErrorCode.FeatureForbidden;
    }

}
