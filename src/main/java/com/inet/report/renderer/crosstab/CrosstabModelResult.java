package com.inet.report.renderer.crosstab;

/**
 * Holds the result values of the {@link CrosstabModel}
 */
public class CrosstabModelResult
{

    /**
     * The array is kept exactly as passed, without a copy.
     */
    private final CrosstabModelResultValue[] resultValues;

    public CrosstabModelResult( CrosstabModelResultValue[] resultValues )
    {
        this.resultValues = resultValues;
    }

    public CrosstabModelResultValue[] getResultValues()
    {
        return resultValues;
    }
}
