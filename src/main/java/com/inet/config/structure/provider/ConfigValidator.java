package com.inet.config.structure.provider;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Checks values of the configuration GUI and adds a message for each invalid value to a list of validation messages.
 */
@InternalApi
public class ConfigValidator
{

    @Nonnull
    private final List<ConfigValidationMsg> messages;

    @Nonnull
    private final ConfigStructureSettings settings;

    /**
     * Creates a validator.
     *
     * @param messages the list that receives the messages for invalid values
     * @param settings the settings with the values to check
     */
    public ConfigValidator( @Nonnull List<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings )
    {
        this.messages = messages;
        this.settings = settings;
    }

    /**
     * Checks that the value of the key is an absolute http or https URL with a host. An empty value is valid.
     *
     * @param key the key of the value
     * @return true if the value is valid, else a message was added
     */
    public boolean validateHttpURL( @Nonnull ConfigKey key )
    {
        String value = settings.getValue( key );
        if( value == null || value.trim().isEmpty() )
        {
            return true;
        }
        try
        {
            URI uri = new URI( value.trim() );
            String scheme = uri.getScheme();
            if( ("http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme )) && uri.getHost() != null )
            {
                return true;
            }
        }
        catch( URISyntaxException e )
        {
            // invalid, reported below
        }
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "Invalid HTTP URL: " + value, key ) );
        return false;
    }

    /**
     * Checks that the value of the key is an integer within the given range, both ends included. An empty value is
     * valid.
     *
     * @param key the key of the value
     * @param min the smallest valid value
     * @param max the largest valid value
     * @return true if the value is valid, else a message was added
     */
    public boolean validateNumberRange( @Nonnull ConfigKey key, int min, int max )
    {
        String value = settings.getValue( key );
        if( value == null || value.trim().isEmpty() )
        {
            return true;
        }
        try
        {
            int number = Integer.parseInt( value.trim() );
            if( number >= min && number <= max )
            {
                return true;
            }
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "The value " + number + " is not between " + min + " and " + max + ".", key ) );
        }
        catch( NumberFormatException e )
        {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "Not a number: " + value, key ) );
        }
        return false;
    }

    /**
     * Checks that the value of the key is a list of email addresses separated by ';'. An empty value is valid.
     *
     * @param key the key of the value
     * @return true if the value is valid, else a message was added
     */
    public boolean validateEmails( @Nonnull ConfigKey key )
    {
        String value = settings.getValue( key );
        if( value == null || value.trim().isEmpty() )
        {
            return true;
        }
        for( String address : value.split( ";" ) )
        {
            try
            {
                new InternetAddress( address.trim(), true );
            }
            catch( AddressException e )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "Invalid email address: " + address.trim(), key ) );
                return false;
            }
        }
        return true;
    }

    /**
     * Checks that the value of the key is filled.
     *
     * @param key the key of the value
     * @return true if the value is not empty, else a message was added
     */
    public boolean checkNotEmpty( @Nonnull String key )
    {
        String value = settings.getValue( key );
        if( value != null && !value.trim().isEmpty() )
        {
            return true;
        }
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, "The value must not be empty.", key ) );
        return false;
    }

    /**
     * Adds a restart message for the key if the new value differs from the old value.
     *
     * @param key the key of the value
     * @param newValue the new value
     * @param oldValue the old value
     * @return true if a restart is needed, a message was added
     */
    public boolean checkNeedRestart( @Nonnull ConfigKey key, String newValue, String oldValue )
    {
        if( Objects.equals( newValue, oldValue ) )
        {
            return false;
        }
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Restart, "The change takes effect after a restart of the server.", key ) );
        return true;
    }
}
