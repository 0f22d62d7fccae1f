package com.inet.font;

/**
 * List of generic font family names.
 */
public interface GenericFamilies
{

    /**
     * These are the values that FontUtils.mapToGenericFamily can return.
     */
    public static final String[] GENERIC_FAMILY_NAMES = {"SERIF",
                                                         "SANSSERIF",
                                                         "MONOSPACED" };

}
