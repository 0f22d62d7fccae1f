package com.inet.viewer;

/**
 * Supplies the prompt value currently entered; may throw when the input cannot be parsed.
 */
interface PromptValueProvider
{
    /**
     * @return the current value
     * @throws Exception parsing error
     */
    PromptValue getPromptValue() throws Exception;
}
