package com.inet.viewer;

/**
 * Supplies the range currently entered; may throw when the input cannot be parsed.
 */
interface RangeValueProvider
{
    /**
     * @return the current value
     * @throws Exception parsing error
     */
    RangePromptValue getRangeValue() throws Exception;
}
