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
 * Utility class.
 * 
 */
public class ConfigUtils {

    private static final int KEY_LENGTH = 16;

    private static final String[] HEX_VALUE = new String[]{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

    private static final String ENCRYPT_XOR = "00";

    /**
     * Runs through all configuration properties and their children.<br>
     * You can use this method instead of a restructuring of the configuration structure.<br>
     * You may have to deal with a subset of the properties only. In this cases you may implement your condition in the runner.
     * 
     * @param properties the property list
     * @param runner the runner that processes the property
     */
    public static void runThroughProperties( List<ConfigProperty<?>> properties, Runner runner ) {
        for( ConfigProperty<?> property : properties ) {
            runThroughProperty( property, runner );
        }
    }

    /**
     * Runs through the property and all it's children.<br>
     * You can use this method instead of a restructuring of the configuration structure.<br>
     * You may want to deal with a subset of the property children only. In this cases you may implement your condition in the runner.
     * 
     * @param property the property that may have children
     * @param runner   the runner that processes the property
     */
    public static void runThroughProperty( ConfigProperty<?> property, Runner runner ) {
        runner.run( property );
        for( ConfigProperty<?> child : property.getChildProperties() ) {
            runThroughProperty( child, runner );
        }
    }

    /**
     * Checks that property keys are only existing once in a category.
     * 
     * @param configPropertyToCheck the property to check
     * @param configCategory        the category where the property is located
     */
    public static void checkKeyUnique( final ConfigProperty<?> configPropertyToCheck, final ConfigCategory configCategory ) {
        if( configCategory == null ) {
            return;
        }

        runThroughProperties( configCategory.getProperties(), new Runner() {

            @Override
            public void run( ConfigProperty<?> property ) {
                if( property != configPropertyToCheck ) {
                    if( configPropertyToCheck.getKey().equals( property.getKey() ) ) {
                        throw new IllegalArgumentException( "Property with key " + property.getKey() + " already exists!" );
                    }
                }
            }
        } );

        List<ConfigProperty<?>> childProperties = configPropertyToCheck.getChildProperties();
        if( childProperties != null ) {
            for( ConfigProperty<?> configProperty : childProperties ) {
                checkKeyUnique( configProperty, configCategory );
            }
        }
    }

    /**
     * Check if value1 and value2 are equal, null secure.
     * If both values are null, this is also treated as eqal.
     * 
     * @param val1 The first value to compare
     * @param val2 The second value to compare
     * @return <code>true</code> if both values are equal, otherwise <code>false</code>.
     */
    public static boolean isEqual( Object val1, Object val2 ) {
        if( val1 == null && val2 == null ) {
            return true;
        }

        if( val1 == null || val2 == null ) {
            return false;
        }

        return val1.equals( val2 );
    }

    /**
     * Create a human readable string of default value for this property.
     *
     * @param property The property for witch the default value is build.
     * @return the default value as String
     */
    public static <X extends Serializable> String createReadableDefaultValue( ConfigProperty<X> property ) {
        @SuppressWarnings("unchecked")
        X defaultValue = (X)property.getDefaultValue();
        String result = null;
        if( defaultValue != null ) {
            result = defaultValue.toString();
            if( property instanceof SelectConfigProperty ) {
                List<SelectOption> options = ((SelectConfigProperty)property).getOptions();
                if( options != null ) {
                    for( SelectOption selectOption : options ) {
                        if( defaultValue.equals( selectOption.getValue() ) ) {
                            return selectOption.getLabel();
                        }
                    }
                }
            }
            if( defaultValue instanceof String[] ) {
                String[] items = (String[])defaultValue;
                StringBuilder readableValue = new StringBuilder();
                if( items.length > 0 ) {
                    for( String item : items ) {
                        if( readableValue.length() > 0 ) {
                            readableValue.append( ", " );
                        }
                        readableValue.append( item );
                    }
                }
                result = readableValue.toString();
            } else if( defaultValue instanceof SystemPermissions ) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Decrypt a String.
     * 
     * @param str the String to decrypt
     * @return the decrypted value
     */
    public static String decrypt( String str ) {
        if( str == null ) {
            return "";
        }
        if( str.startsWith( ENCRYPT_XOR ) ) {
            int pos = ENCRYPT_XOR.length();
            final byte[] key = unhex( str.substring( pos, pos + KEY_LENGTH * 2 ) );
            pos += KEY_LENGTH * 2;
            final byte[] value = unhex( str.substring( pos ) );
            int xor = 0;
            for( int i = 0; i < value.length; i++ ) {
                value[i] = (byte)(xor = value[i] ^ xor ^ key[i % (KEY_LENGTH - 1)]);
            }
            int length = (value[0] & 0xff) | ((value[1] & 0xff) << 8);
            try {
                return new String( value, 2, length, "UTF8" );
            } catch( UnsupportedEncodingException e ) {
                return new String( value, 2, length );
            }
        }
        return str;
    }

    /**
     * Takes a hex string and returns the byte array.
     * 
     * @param str the hex string.
     * @return the array.
     */
    private static byte[] unhex( String str ) {
        byte[] data = new byte[str.length() / 2];
        for( int i = 0; i < data.length; i++ ) {
            data[i] = (byte)Integer.parseInt( str.substring( 2 * i, 2 * i + 2 ), 16 );
        }
        return data;
    }

    /**
     * Encrypt a String.
     * 
     * @param str the String to encrypt
     * @return the encrypted value
     */
    public static String encrypt( String str ) {
        if( str == null ) {
            return "";
        }
        byte[] key = new byte[KEY_LENGTH];
        Random numberGenerator = new Random();
        numberGenerator.nextBytes( key );
        byte[] value = getBytesUTF8( str );
        byte[] data = new byte[(value.length + 2 + (KEY_LENGTH - 1)) & 0x7FFFFFF0];
        numberGenerator.nextBytes( data );
        for( int i = 0; i < 2; i++ ) {
            data[i] = (byte)(value.length >> (8 * i));
        }
        System.arraycopy( value, 0, data, 2, value.length );

        int xor = 0;
        for( int i = 0; i < data.length; i++ ) {
            int b = data[i];
            data[i] = (byte)(data[i] ^ xor ^ key[i % (KEY_LENGTH - 1)]);
            xor = b;
        }
        return ENCRYPT_XOR + hex( key ) + hex( data );
    }

    /**
     * Takes an array of bytes and returns a string containing the hex representation of the bytes.
     * 
     * @param data the array.
     * @return the hex string.
     */
    private static String hex( byte[] data ) {
        StringBuffer hexString = new StringBuffer( data.length * 2 );
        for( int i = 0; i < data.length; i++ ) {
            hexString.append( HEX_VALUE[data[i] >> 4 & 0x0F] );
            hexString.append( HEX_VALUE[data[i] & 0x0F] );
        }
        return hexString.toString();
    }

    /**
     * Translate a string into UTF8 bytes.
     * 
     * @param s the string
     * @return the UTF8 bytes
     */
    private static byte[] getBytesUTF8( String s ) {
        if( s == null ) {
            return null;
        }
        try {
            return s.getBytes( "UTF8" );
        } catch( UnsupportedEncodingException e ) {
            return s.getBytes();
        }
    }

    /**
     * Finds the property with the given key from a ConfigCategory containing children.
     * 
     * @param configCategory the ConfigCategory containing all the keys
     * @param key            the key to find
     * @return the config property or null
     */
    public static ConfigProperty<?> findProperty( ConfigCategory configCategory, ConfigKey key ) {
        return findProperty( configCategory.getProperties(), key );
    }

    /**
     * Recurses the property list and all of its children searching for a property 
     * with a specific key.
     * 
     * @param propertiesToCheck the properties to check
     * @param key               the key to find
     * @return the config property or null
     */
    private static ConfigProperty<?> findProperty( List<ConfigProperty<?>> propertiesToCheck, ConfigKey key ) {
        String wantedKey = key.getKey();
        for( ConfigProperty<?> property : propertiesToCheck ) {
            if( property.getKey().equals( wantedKey ) ) {
                return property;
            }
            List<ConfigProperty<?>> childProperties = property.getChildProperties();
            if( childProperties != null && !childProperties.isEmpty() ) {
                ConfigProperty<?> child = findProperty( property.getChildProperties(), key );
                if( child != null ) {
                    return child;
                }
            }
        }
        return null;
    }
}
