package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTab;

/**
 * Implementations supply the output-specific CrosstabModelIterator subclass. The iterator keeps
 * the model it is given and builds a new view from it on every call.
 */
public interface CrosstabModelIteratorFactory
{

    /**
     * Returns an instance of a CrosstabModelIterator that renders the given crosstab.
     *
     * @param crossTab the specification of the crosstab. Do not modify this instance.
     * @param crosstabModel the model of the crosstab. Do not modify this instance.
     * @param adornmentProperties the crosstab properties. Do not modify this instance.
     * @return the crosstab iterator
     */
    public CrosstabModelIterator createCrosstabModelIterator( final CrossTab crossTab, final CrosstabModel crosstabModel,
                                                              final AdornmentProperties adornmentProperties );

}
