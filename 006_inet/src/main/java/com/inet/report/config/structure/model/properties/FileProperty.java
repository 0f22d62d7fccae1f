/*
 * Text property for file paths with no behaviour of its own; the key-only constructor fixes
 * multi-value to false, the other lets the caller choose.
 */
package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

/**
 * A textfield based property for file path.
 */
public class FileProperty extends MultiLineTextProperty
{

    protected FileProperty()
    {
        super();
    }

    public FileProperty( ConfigKey key )
    {
        super( key, false );
    }

    public FileProperty( ConfigKey key, boolean allowmultiline )
    {
        super( key, allowmultiline );
    }

}
