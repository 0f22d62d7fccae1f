package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * A base class for predefined data views.
 */
@InternalApi
public abstract class PredefinedTemplateDataViewDefaults implements TemplateDataViewDefaults
{
    /**
     * This field initializer calls the abstract getExtensionName while the superclass is still
     * being built, so a subclass must not depend on its own instance fields in that method.
     */
    @Nonnull
    private final GUID id = generateIdBasedOnExtensionName( getExtensionName() );

    @Override
    public @Nonnull GUID getID()
    {
        return id;
    }

    /**
     * Generate an ID based on the extension name.
     *
     * @param extName the extension name
     * @return guid that can be used as ID
     */
    public static @Nonnull GUID generateIdBasedOnExtensionName( @Nonnull String extName )
    {
        // Only ASCII lowercase letters and digits are kept. "My View-2" becomes "myview2", and a
        // fresh GUID string is then appended.
        StringBuilder sb = new StringBuilder();
        for( char c : extName.toLowerCase().toCharArray() )
        {
            if( ( c >= '0' && c <= '9' ) || ( c >= 'a' && c <= 'z' ) )
            {
                sb.append( c );
            }
        }
        // Because a new GUID is appended on each call, the same name gives a different ID every
        // time.
        sb.append( GUID.generateNew().toString() );

        return GUID.valueOf( sb.toString() );
    }
}
