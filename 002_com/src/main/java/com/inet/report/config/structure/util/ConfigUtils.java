package com.inet.report.config.structure.util;

import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.SelectConfigProperty;
import com.inet.report.config.structure.model.properties.SelectOption;
import com.inet.report.permissions.SystemPermissions;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Random;

/**
 * Some helper for the Configuration.
 *
 */
public class ConfigUtils {

    /**
     * Iterate recursively over a list of {@link ConfigProperty}.
     *
     * @param properties the properties
     * @param runner the runnable
     */
    public static void runThroughProperties( List<ConfigProperty<?>> properties, Runner runner )
    {
        for( ConfigProperty<?> prop : properties )
        {
            runThroughProperty( prop, runner );
        }
    }

    /**
     * Iterate recursively over a List a {@link ConfigProperty}.
     *
     * @param prop the properties
     * @param runner the runnable
     */
    public static void runThroughProperty( ConfigProperty<?> prop, Runner runner )
    {
        runner.run( prop );
        for( ConfigProperty<?> childProp : prop.getChildProperties() )
        {
            runThroughProperty( childProp, runner );
        }
    }

    /**
     * Iterate recursively over a List of {@link ConfigProperty} and look for duplicates.
     *
     * @param checkedProperty the properties to be checked
     * @param category category category to look into
     * @throws IllegalArgumentException if there is at least one duplicate
     */
    public static void checkKeyUnique( final ConfigProperty<?> checkedProperty, ConfigCategory category )
    {
        if( category == null )
        {
            return;
        }
        runThroughProperties( category.getProperties(), new Runner()
        {
            @Override
            public void run( ConfigProperty<?> property )
            {
                if( property != checkedProperty && checkedProperty.getKey().equals( property.getKey() ) )
                {
                    throw new IllegalArgumentException( "Property with key " + property.getKey() + " already exists!" );
                }
            }
        } );

        List<ConfigProperty> childProperties = checkedProperty.getChildProperties();
        if( childProperties != null )
        {
            for( ConfigProperty<?> prop : childProperties )
            {
                checkKeyUnique( prop, category );
            }
        }
    }

    /**
     * One or both object can be null.
     *
     * @param obj1 first object
     * @param obj2 second object
     * @return true if both object are equals or both are null
     */
    public static boolean isEqual( Object obj1, Object obj2 )
    {
        if( obj1 == null && obj2 == null )
        {
            return true;
        }
        else if( obj1 == null || obj2 == null )
        {
            return false;
        }
        return obj1.equals( obj2 );
    }

    /**
     * Create a understandable value.
     *
     * @param <X> the type
     * @param property the property to render
     * @return the value to display for the user
     */
    public static <X extends Serializable> String createReadableDefaultValue( ConfigProperty<X> property )
    {
        Serializable defaultValue = property.getDefaultValue();
        String value = defaultValue != null ? defaultValue.toString() : null;
        if( defaultValue != null )
        {
            if( property instanceof SelectConfigProperty )
            {
                SelectConfigProperty selectProperty = (SelectConfigProperty)property;
                List<SelectOption> options = selectProperty.getOptions();
                if( options != null )
                {
                    for( SelectOption option : options )
                    {
                        if( defaultValue.equals( option.getValue() ) )
                        {
                            return option.getLabel();
                        }
                    }
                }
            }
            if( defaultValue instanceof List )
            {
                List<?> list = (List<?>)defaultValue;

                StringBuilder builder = new StringBuilder();
                if( list.size() > 0 )
                {
                    for( Object listEntry : list )
                    {
                        if( builder.length() > 0 )
                        {
                            builder.append( ", " );
                        }
                        builder.append( listEntry.toString() );
                    }
                }
                return builder.toString();
            }
            if( defaultValue instanceof SystemPermissions )
            {
                value = null;
            }
        }
        return value;
    }

    /**
     * Prefix that marks an encrypted value.
     */
    private static final String ENCRYPT_XOR = "00";

    /**
     * Decrypt a password from the configuration.
     *
     * @param in the encrypted value
     * @return the normal text
     */
    public static String decrypt( String in )
    {
        if( in == null )
        {
            return "";
        }
        if( in.startsWith( ENCRYPT_XOR ) )
        {
            short indxStart = (short)ENCRYPT_XOR.length();
            short XOR_KEY_LEN = 16;
            indxStart += 2 * XOR_KEY_LEN;
            byte[] key = unhex( in.substring( ENCRYPT_XOR.length(), indxStart ) );
            byte[] crypted = unhex( in.substring( indxStart ) );
            byte v0 = 0;
            for( int i = 0; i < crypted.length; i++ )
            {
                crypted[i] = (byte)( crypted[i] ^ v0 ^ key[i % ( XOR_KEY_LEN - 1 )] );
                v0 = crypted[i];
            }
            int size = (crypted[0] & 0xFF) + ( ( ( crypted[1] ) & 0xFF ) << 8 );
            try
            {
                return new String( crypted, 2, size, "UTF8" );
            }
            catch( UnsupportedEncodingException e )
            {
                return new String( crypted, 2, size );
            }

        }
        return in;
    }

    private static byte[] unhex( String indx )
    {
        byte[] dump = new byte[indx.length() / 2];
        for( int i = 0; i < dump.length; i++ )
        {
            dump[i] = (byte)Integer.parseInt( indx.substring( 2 * i, 2 * i + 2 ), 16 );
        }
        return dump;
    }

    /**
     * Encrypt a password for the configuration.
     *
     * @param data the password
     * @return the encrypted password
     */
    public static String encrypt( String data )
    {
        if( data == null )
        {
            return "";
        }

        byte[] key = new byte[16];
        Random ran = new Random();
        ran.nextBytes( key );

        byte[] bytes = getBytesUTF8( data );
        byte[] stream = new byte[( bytes.length + 2 + 15 ) & 0x7ffffff0];

        ran.nextBytes( stream );
        for( int i = 0; i < 2; i++ )
        {
            stream[i] = (byte)( bytes.length >> i * 8 );
        }

        System.arraycopy( bytes, 0, stream, 2, bytes.length );
        byte v0 = 0;
        for( int i = 0; i < stream.length; i++ )
        {
            byte v = stream[i];
            stream[i] = (byte)( stream[i] ^ v0 ^ key[i % ( key.length - 1 )] );
            v0 = v;
        }

        return ENCRYPT_XOR + hex( key ) + hex( stream );
    }

    private static final String[] HEX_VALUE = new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B",
                                                            "C", "D", "E", "F"};

    private static String hex( byte[] bytes )
    {
        StringBuffer sb = new StringBuffer( bytes.length * 2 );
        for( int i = 0; i < bytes.length; i++ )
        {
            sb.append( HEX_VALUE[( bytes[i] >> 4 ) & 0x0F] );
            sb.append( HEX_VALUE[bytes[i] & 0x0F] );
        }
        return sb.toString();
    }

    /**
     * @param data String to convert
     * @return bytes in UTF8
     */
    private static byte[] getBytesUTF8( String data )
    {
        if( data == null )
        {
            return null;
        }
        try
        {
            return data.getBytes( "UTF8" );
        }
        catch( UnsupportedEncodingException e )
        {
            return data.getBytes();
        }
    }

    /**
     * Find a {@link ConfigProperty} for the as key parameter. Needed if link to a property in the same category.
     *
     * @param category the {@link ConfigCategory}
     * @param config the link to another {@link ConfigProperty}
     * @return null, if the key is not found, else the {@link ConfigProperty}
     */
    public static ConfigProperty<?> findProperty( ConfigCategory category, ConfigKey config )
    {
        return findProperty( category.getProperties(), config );
    }

    /**
     * Find a {@link ConfigProperty} for the as key parameter. Needed if link to a property in the same category.
     *
     * @param properties the {@link ConfigProperty}s
     * @param config the key to another {@link ConfigProperty}
     * @return null, if the key is not found, else the {@link ConfigProperty}
     */
    private static ConfigProperty<?> findProperty( List<ConfigProperty<?>> properties, ConfigKey config )
    {
        String key = config.getKey();
        for( ConfigProperty<?> prop : properties )
        {
            if( prop.getKey().equals( key ) )
            {
                return prop;
            }
            List<ConfigProperty> childProperties = prop.getChildProperties();
            if( childProperties != null && !childProperties.isEmpty() )
            {
                ConfigProperty<?> ret = findProperty( prop.getChildProperties(), config );
                if( ret != null )
                {
                    return ret;
                }
            }
        }
        return null;
    }
}
