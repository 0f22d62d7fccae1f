package com.inet.report.config.structure.util;

import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.SelectConfigProperty;
import com.inet.report.config.structure.model.properties.SelectOption;
import com.inet.report.permissions.SystemPermissions;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Random;

/**
 * Small utilities for this whole config concept
 */
public class ConfigUtils {

    private static final int KEY_LENGTH = 16;

    private static final String[] HEX_VALUE =
            new String[]{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

    private static final String ENCRYPT_XOR = "00";

    /**
     * Execute {@code runner} on each of {@code properties} and their children
     * 
     * @param properties to check
     * @param runner to run
     */
    public static void runThroughProperties( List<ConfigProperty<?>> properties, Runner runner )
    {
        for( ConfigProperty<?> tmp : properties )
        {
            runThroughProperty( tmp, runner );
        }
    }

    /**
     * Execute {@code runner} on {@code property} and its children
     * 
     * @param property to check. Runs the {@code runner} in all child
     * @param runner to run
     */
    public static void runThroughProperty( ConfigProperty<?> property, Runner runner )
    {
        runner.run( property );
        for( ConfigProperty<?> tmp : property.getChildProperties() )
        {
            runThroughProperty( tmp, runner );
        }
    }

    /**
     * Checks if the given property have a unique key
     * 
     * @param property which key has to be checked
     * @param category the category of the property
     * @throws IllegalArgumentException if the key is not unique
     */
    public static void checkKeyUnique( final ConfigProperty<?> property, final ConfigCategory category )
    {
        if( category != null )
        {
            runThroughProperties( category.getProperties(), new Runner() {

                @Override
                public void run( ConfigProperty<?> property2 )
                {
                    if( property2 != property && property.getKey().equals( property2.getKey() ) )
                    {
                        throw new IllegalArgumentException( "Property with key " + property2.getKey() + " already exists!" );
                    }
                }

            } );
            List<ConfigProperty<?>> childProperties = property.getChildProperties();
            if( childProperties != null )
            {
                for( ConfigProperty<?> childProperty : childProperties )
                {
                    checkKeyUnique( childProperty, category );
                }
            }
        }
    }

    /**
     * Compare two objects equal, if they are both {@code null} they get equal
     * 
     * @param value1 first value to compare
     * @param value2 second value to compare
     * @return {@code true} if both values are the same
     */
    public static boolean isEqual( Object value1, Object value2 )
    {
        if( value1 == null && value2 == null )
        {
            return true;
        }
        if( value1 == null || value2 == null )
        {
            return false;
        }
        return value1.equals( value2 );
    }

    /**
     * tries to create a readable String representation of the default value of a {@link ConfigProperty}. If the property is
     * an {@link SelectConfigProperty} with {@link SelectOption}s, than this method will try to return the label of the
     * {@link SelectOption} for the referencing default value otherwise it will only return the String representation of the
     * default value
     * 
     * @param property Configuration Property which default value has to parse
     * @return a readable String representation of the the default value if possible
     */
    public static <X extends Serializable> String createReadableDefaultValue( ConfigProperty<X> property )
    {
        Serializable value = property.getDefaultValue();
        if( value == null )
        {
            return null;
        }

        String defaultValue = value.toString();
        if( property instanceof SelectConfigProperty )
        {
            Serializable defaultV = value;
            List<SelectOption> options = ( (SelectConfigProperty)property ).getOptions();
            if( options != null )
            {
                for( SelectOption option : options )
                {
                    if( defaultV.equals( option.getValue() ) )
                    {
                        return option.getLabel();
                    }
                }
            }
        }
        if( value instanceof List )
        {
            List list = (List)value;
            StringBuilder sb = new StringBuilder();
            if( list.size() > 0 )
            {
                for( Object valueElement : list )
                {
                    if( sb.length() > 0 )
                    {
                        sb.append( ", " );
                    }
                    sb.append( valueElement.toString() );
                }
            }
            defaultValue = sb.toString();
        }
        else if( value instanceof SystemPermissions )
        {
            return null;
        }
        return defaultValue;
    }

    /**
     * Decrypt a string encrypted by {@link #encrypt(String)} to the original string.
     * 
     * @param value to decrypt
     * @return the decrypted string
     * @see #encrypt(String)
     */
    public static String decrypt( String value )
    {
        if( value == null )
        {
            return "";
        }
        if( value.startsWith( ENCRYPT_XOR ) )
        {
            int off = ENCRYPT_XOR.length();
            byte[] key = unhex( value.substring( off, off + KEY_LENGTH * 2 ) );

            byte[] text = unhex( value.substring( off + KEY_LENGTH * 2 ) );
            byte prev = 0;
            for( int i = 0; i < text.length; i++ )
            {
                int k = i % ( KEY_LENGTH - 1 );
                text[i] ^= prev ^ key[k];
                prev = text[i];
            }
            // length is stored as unsigned short
            int len = ( text[0] & 0xFF ) + ( ( text[1] & 0xFF ) << 8 );
            try
            {
                return new String( text, 2, len, "UTF8" );
            }
            catch( UnsupportedEncodingException e )
            {
                return new String( text, 2, len );
            }
        }
        return value; // not encrypted, returned as is
    }

    private static byte[] unhex( String value )
    {
        byte[] bb = new byte[value.length() / 2];
        for( int i = 0; i < bb.length; i++ )
        {
            bb[i] = (byte)Integer.parseInt( value.substring( i * 2, i * 2 + 2 ), 16 );
        }
        return bb;
    }

    /**
     * Encrypt a string to a little bit hard readable string. It is only a simple cross to find a password in a text.
     * 
     * @param value the plain text that should is to be encrypted
     * @return a not so good readable simple result that can store as a String or text line.
     */
    public static String encrypt( final String value )
    {
        if( value == null )
        {
            return "";
        }
        byte[] k = new byte[KEY_LENGTH];
        Random rn = new Random();
        rn.nextBytes( k );

        byte[] b = getBytesUTF8( value );
        /*
         * two length bytes plus the text, rounded up to whole KEY_LENGTH blocks
         */
        byte[] byb = new byte[( b.length + 2 + KEY_LENGTH - 1 ) & ~( KEY_LENGTH - 1 )];
        rn.nextBytes( byb );
        // store the length at first
        for( int i = 0; i < 2; i++ )
        {
            byb[i] = (byte)( b.length >> ( i * 8 ) );
        }
        System.arraycopy( b, 0, byb, 2, b.length );

        // crypt ^ with the content
        byte prev = 0;
        for( int i = 0; i < byb.length; i++ )
        {
            int n = i % ( KEY_LENGTH - 1 );
            byte orig = byb[i];
            byb[i] ^= prev ^ k[n];
            prev = orig;
        }
        return ENCRYPT_XOR + hex( k ) + hex( byb );
    }

    /**
     * This method hex coding the passed in byte array.
     * 
     * @param bs a byte array.
     * @return a hex coded string representation of the given byte array.
     */
    private static String hex( byte[] bs )
    {
        StringBuffer sb = new StringBuffer( bs.length * 2 );
        for( int i = 0; i < bs.length; i++ )
        {
            sb.append( HEX_VALUE[( bs[i] >> 4 ) & 0xF] ).append( HEX_VALUE[bs[i] & 0xF] );
        }

        return sb.toString();
    }

    private static byte[] getBytesUTF8( String value )
    {
        if( value == null )
        {
            return null;
        }
        try
        {
            return value.getBytes( "UTF8" );
        }
        catch( UnsupportedEncodingException e )
        {
            return value.getBytes();
        }
    }

    /**
     * finds a {@link ConfigProperty} of the {@link ConfigCategory} with the given key. It searches recursive through the
     * ConfigProperties of the Category. SubTypeNames doesn't get compared.
     * 
     * @param category The category which the properties will be searched
     * @param key the searched property key
     * @return The configProperty with the key or <code>null</code> if no ConfigProperty with the given key exists
     */
    public static ConfigProperty<?> findProperty( ConfigCategory category, ConfigKey key )
    {
        return findProperty( category.getProperties(), key, null );
    }

    /**
     * finds a {@link ConfigProperty} of the {@link ConfigCategory} with the given key. It searches recursive through the
     * ConfigProperties of the Category.
     * 
     * @param category The category which the properties will be searched
     * @param key the searched property key
     * @param subClass a part of the class name of the searched ConfigProperty
     * @return The configProperty with the key or <code>null</code> if no ConfigProperty with the given key exists
     */
    public static ConfigProperty<?> findProperty( ConfigCategory category, ConfigKey key, String subClass )
    {
        return findProperty( category.getProperties(), key, subClass );
    }

    private static ConfigProperty<?> findProperty( List<ConfigProperty<?>> properties, ConfigKey key, String subClass )
    {
        final String keyS = key.getKey();
        for( ConfigProperty<?> prop : properties )
        {
            if( keyS.equals( prop.getKey() ) )
            {
                if( subClass == null || prop.getClass().getName().contains( subClass ) )
                {
                    return prop;
                }
            }
            List<ConfigProperty<?>> children = prop.getChildProperties();
            if( children != null && !children.isEmpty() )
            {
                ConfigProperty<?> found = findProperty( prop.getChildProperties(), key, subClass );
                if( found != null )
                {
                    return found;
                }
            }
        }
        return null;
    }
}
