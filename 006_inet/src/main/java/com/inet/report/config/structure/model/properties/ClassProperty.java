/*
 * Text property for class values, built on the multiline text property.
 */
package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

/**
 * A textfield based property for class values.
 */
public class ClassProperty extends MultiLineTextProperty
{

    private String delimiter;

    /**
     * Needed by GWT
     */
    protected ClassProperty()
    {
        super();
    }

    public ClassProperty( ConfigKey key )
    {
        super( key, false );
    }

    /**
     * Passing a delimiter turns multi-value on; the key-only constructor leaves multi-value off
     * and the delimiter null.
     */
    public ClassProperty( ConfigKey key, String delimiter )
    {
        super( key, true );
        this.delimiter = delimiter;
    }

    public String getDelimiter()
    {
        return delimiter;
    }

}
