package com.inet.pdfc.config;

/**
 * DO NOT USE THIS. It is an internal class to give access to the package private method in {@link PDFCProperty}
 */
public class PDFCPropertyUpdater
{
    /**
     * Update the default value. WARNING: only call a this method in the initialization. DO NOT USE THIS.
     *
     * @param <T> type of property
     * @param prop the property to update
     * @param defaultValue new default value
     */
    public static <T> void modifyDefault( PDFCProperty<T> prop, T defaultValue )
    {
        // Changes the shared static property for all users; it should be called before profiles
        // read defaults.
        prop.setDefaultValue( defaultValue );
    }


}
