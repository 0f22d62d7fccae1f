package com.inet.report.formula.parser.profiles;

import com.inet.report.i18n.ErrorCode;

/**
 * Base implementation for some profile methods.
 */
public abstract class ParserProfileBase implements IParserProfile
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ErrorCode getErrorCodeForFeature( FEATURE feature )
    {
        // Every forbidden feature maps to the same error code. Subclasses override this method to
        // report a feature-specific code.
        return ErrorCode.FeatureForbidden;
    }

}
