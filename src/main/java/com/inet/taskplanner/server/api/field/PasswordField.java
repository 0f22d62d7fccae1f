package com.inet.taskplanner.server.api.field;

import java.io.IOException;

import javax.annotation.Nullable;

import com.inet.lib.util.Encryption;

/**
 * A field for a password. The value is stored obfuscated with {@link Encryption}; jobs read it with
 * {@link #decodePassword(String)}.
 */
public class PasswordField extends Field
{
    /**
     * @param key the key of the property
     * @param label the localized label
     */
    public PasswordField( String key, String label )
    {
        super( "PASSWORD", key, label, false );
    }

    /**
     * Decode a stored password. A value that was stored in plain text is returned unchanged.
     * @param value the stored value
     * @return the password
     * @throws IOException if the stored value is damaged
     */
    public static String decodePassword( @Nullable String value ) throws IOException
    {
        try
        {
            return Encryption.decrypt( value );
        }
        catch( RuntimeException ex )
        {
            throw new IOException( "The stored password can't be decoded.", ex );
        }
    }
}
