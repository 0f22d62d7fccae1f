package com.inet.xmlrpc;

/**
 * A prompt field's name and value type.
 */
public class PromptParamImpl implements PromptParam {

    private final String name;

    private final int valueType;

    /**
     * @param name the name of the prompt field
     * @param valueType its value type
     */
    public PromptParamImpl( String name, int valueType ) {
        this.name = name;
        this.valueType = valueType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getValueType() {
        return valueType;
    }
}
