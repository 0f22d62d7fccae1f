package com.inet.xmlrpc;

/**
 * A prompt field of a report as the XML-RPC report handler lists it.
 */
public interface PromptParam {

    /**
     * @return the name of the prompt field, "#N#name" for a field of the N-th sub report
     */
    public String getName();

    /**
     * @return the value type of the prompt field, as PromptField.getValueType gives it
     */
    public int getValueType();
}
