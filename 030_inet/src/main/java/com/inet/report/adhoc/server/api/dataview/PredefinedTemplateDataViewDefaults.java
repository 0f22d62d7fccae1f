package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Predefined implementation unique based on their extension name
 */
@InternalApi
public abstract class PredefinedTemplateDataViewDefaults implements TemplateDataViewDefaults
{
    /**
     * Computed during construction by calling the overridable getExtensionName, so a subclass must
     * return its name without relying on its own fields being initialised.
     */
    @Nonnull
    private final GUID id = generateIdBasedOnExtensionName(getExtensionName());

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull GUID getID()
    {
        return id;
    }

    /**
     * Generate an Id based on the letters and digits of the extension name
     * followed by a random ID.
     * 
     * @param extName name of the extension
     * @return id
     */
    public static @Nonnull GUID generateIdBasedOnExtensionName( @Nonnull String extName )
    {
        StringBuilder text = new StringBuilder();
        // Keeps only lowercase ASCII letters and digits; for example "My-Ext 2" gives "myext2",
        // followed by a new random id, so the result differs on every call.
        for( char ch : extName.toLowerCase().toCharArray() )
        {
            if( ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' )
            {
                text.append( ch );
            }
        }
        text.append( GUID.generateNew().toString() );
        return GUID.valueOf( text.toString() );
    }
}
