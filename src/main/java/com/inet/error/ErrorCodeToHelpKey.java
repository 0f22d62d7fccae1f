package com.inet.error;

import com.inet.plugin.NamedExtension;

import javax.annotation.Nonnull;

/**
 * Extension implementation to map error codes to help keys. If an error occurs that is not understood the help page is
 * get from this key.
 */
public class ErrorCodeToHelpKey implements NamedExtension
{

    private int errorCode;

    private String helpKey;

    /**
     * Create a new extension instance
     * 
     * @param errorCode the error code
     * @param helpKey the help key
     */
    public ErrorCodeToHelpKey( int errorCode, @Nonnull String helpKey )
    {
        this.errorCode = errorCode;
        this.helpKey = helpKey;
    }

    /**
     * Create a new extension instance
     * 
     * @param errorCode the error code
     * @param helpKey the help key
     */
    public ErrorCodeToHelpKey( @Nonnull ErrorCode errorCode, @Nonnull String helpKey )
    {
        // Only the number is kept, so an unregistered code maps the same way as its numeric form.
        this( errorCode.getErrorCodeNumber(), helpKey );
    }

    /**
     * Get mapped help key.
     *
     * @return the help key
     */
    @Nonnull
    public String getHelpKey()
    {
        return helpKey;
    }

    /**
     * The extension name is the decimal code, e.g. "1510", so codes from different enums with
     * equal numbers share a name.
     */
    @Override
    public String getExtensionName()
    {
        return String.valueOf( errorCode );
    }

}
