/*
 * Text property for directory paths with no behaviour of its own; the key-only constructor fixes
 * multi-value to false, the other lets the caller choose.
 */
package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

/**
 * A textfield based property for paths to directories.
 */
public class DirectoryProperty extends MultiLineTextProperty
{

    protected DirectoryProperty()
    {
        super();
    }

    public DirectoryProperty( ConfigKey key )
    {
        super( key, false );
    }

    public DirectoryProperty( ConfigKey key, boolean allowmultiline )
    {
        super( key, allowmultiline );
    }

}
