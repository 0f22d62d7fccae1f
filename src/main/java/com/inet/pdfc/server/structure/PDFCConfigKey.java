package com.inet.pdfc.server.structure;

import com.inet.config.ConfigKey;

/**
 * Keys of the profile options that the comparison server shows in the profile editor.
 */
public class PDFCConfigKey
{
    /**
     * Whether the filter of invisible elements is on; the filter plugin keys its further options below this key.
     */
    public static final ConfigKey INVISIBLE_ELEMENTS_FILTER = new ConfigKey( "pdfc.filter.invisible_elements_filter", Boolean.FALSE.toString(), Boolean.class );
}
