package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.ErrorCode;

/**
 * Base implementation of {@link FormulaProfile}. Returns {@link ErrorCode#FeatureForbidden}.
 */
public abstract class BaseProfile implements FormulaProfile
{

    /*
     * (non-Javadoc)
     * @see com.inet.report.formula.parser.profiles.FormulaProfile#getErrorCode(com.inet.report.formula.parser.profiles.FormulaProfile.ElementKind)
     */
    @Override
    public ErrorCode getErrorCode( ElementKind kind )
    {
        // The same code is returned for every element kind, so the kind is ignored here; a
        // subclass can override this to give different codes per kind.
        return ErrorCode.FeatureForbidden;
    }

}
