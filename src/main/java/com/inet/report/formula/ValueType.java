package com.inet.report.formula;

/**
 * This class represents a value type. The subclass AddressNode represents an array type, which points to the type of
 * its components. Instances of this class are immutable.
 */
public class ValueType {

    /**
     * Type. The instance of this class does not allow to access the type itself.
     */
    private final int code;

    /**
     * ValueType instance for the integer and decimal numbers.
     */
    public static final ValueType NUMBER = new ValueType( 0 );

    /**
     * ValueType instance for the currency values.
     */
    public static final ValueType CURRENCY = new ValueType( 1 );

    /**
     * ValueType instance for the strings.
     */
    public static final ValueType STRING = new ValueType( 2 );

    /**
     * ValueType instance for the boolean values.
     */
    public static final ValueType BOOLEAN = new ValueType( 3 );

    /**
     * ValueType instance for dates.
     */
    public static final ValueType DATE = new ValueType( 4 );
    /**
     * ValueType instance for time values (without dates).
     */
    public static final ValueType TIME = new ValueType( 5 );
    /**
     * ValueType instance for the objects which represent a date and a time together.
     */
    public static final ValueType DATETIME = new ValueType( 6 );
    /**
     * ValueType instance for the objects which represent an arbitrary binary object.
     */
    public static final ValueType BINARY = new ValueType( 14 );

    /**
     * ValueType instance for any type, for Object.
     */
    public static final ValueType OBJECT = new ValueType( 15 );

    static {
        // This instance is created and discarded; code 13 is named "NoType" in toString but has no
        // public constant.
        new ValueType( 13 );
    }

    /**
     * Create a ValueType instance.
     *
     * @param typeCode The code of the type of the objects, which this type instance has to represent. This is the only data, which this
     *                 class holds.
     */
    protected ValueType( int typeCode ) {
        code = typeCode;
    }

    /**
     * Creates an instance of this class, which represents the type of the given class. If the class is an array class, then the resulted
     * instance is a AddressNode- instance.
     *
     * @param clazz The class, for which the general type coded by created ValueType instance has to match.
     * @return The created ValueType instance or <code>null</code>, if the type of the objects of the given class is not recognized by the
     * system.
     */
    static final ValueType forClass( Class clazz ) {
        try {
            if( clazz.isArray() ) {
                // byte[] is checked before the component type because it maps to BINARY as a
                // whole, not to an array of numbers.
                if( clazz.equals( byteArrayClass != null ? byteArrayClass : (byteArrayClass = loadClass( "[B" )) ) ) {
                    return new AddressNode( BINARY );
                }

                // From here the checks use the component type, so e.g. Integer[] gives an
                // AddressNode of NUMBER.
                clazz = clazz.getComponentType();
                // isAssignableFrom is tested in this direction: the tested class must be a
                // supertype of the listed class, so Integer does not match Number, while Number
                // and Object itself do.
                if( clazz == (objectClass != null ? objectClass : (objectClass = loadClass( "java.lang.Object" ))) ) {
                    return new AddressNode( OBJECT );
                }
                if( clazz.isAssignableFrom( numberClass != null
                        ? numberClass
                        : (numberClass = loadClass( "java.lang.Number" )) ) ) {
                    return new AddressNode( NUMBER );
                }
                if( clazz.isAssignableFrom( timeClass != null ? timeClass : (timeClass = loadClass( "java.sql.Time" )) ) ) {
                    return new AddressNode( TIME );
                }
                if( clazz.isAssignableFrom( dateClass != null ? dateClass : (dateClass = loadClass( "java.sql.Date" )) ) ) {
                    return new AddressNode( DATE );
                }
                if( clazz.isAssignableFrom( timestampClass != null
                        ? timestampClass
                        : (timestampClass = loadClass( "java.sql.Timestamp" )) ) ) {
                    return new AddressNode( DATETIME );
                }
                if( clazz.isAssignableFrom( stringClass != null
                        ? stringClass
                        : (stringClass = loadClass( "java.lang.String" )) ) ) {
                    return new AddressNode( STRING );
                }
                if( clazz.isAssignableFrom( booleanClass != null
                        ? booleanClass
                        : (booleanClass = loadClass( "java.lang.Boolean" )) ) ) {
                    return new AddressNode( BOOLEAN );
                }
                if( clazz.isAssignableFrom( formulaRangeClass != null
                        ? formulaRangeClass
                        : (formulaRangeClass = loadClass( "com.inet.report.FormulaRange" )) ) ) {
                    return new AddressNode( new RangeNode( null ) );
                }
                // Object itself is matched exactly before Number above, so this check cannot
                // match here.
                if( clazz.isAssignableFrom( objectClass != null
                        ? objectClass
                        : (objectClass = loadClass( "java.lang.Object" )) ) ) {
                    return new AddressNode( OBJECT );
                }
                // Array components of unrecognized types give an AddressNode with a null component
                // type rather than null.
                return new AddressNode( null );
            }

            // Object is matched exactly first so it maps to OBJECT instead of NUMBER, since Object
            // is assignable from Number.
            if( clazz == (objectClass != null ? objectClass : (objectClass = loadClass( "java" + ".lang.Object" ))) ) {
                return OBJECT;
            }
            if( clazz.isAssignableFrom( numberClass != null
                    ? numberClass
                    : (numberClass = loadClass( "java.lang.Number" )) ) ) {
                return NUMBER;
            }
            if( clazz.isAssignableFrom( timeClass != null ? timeClass : (timeClass = loadClass( "java.sql.Time" )) ) ) {
                return TIME;
            }
            if( clazz.isAssignableFrom( dateClass != null ? dateClass : (dateClass = loadClass( "java.sql.Date" )) ) ) {
                return DATE;
            }
            if( clazz.isAssignableFrom( timestampClass != null
                    ? timestampClass
                    : (timestampClass = loadClass( "java.sql.Timestamp" )) ) ) {
                return DATETIME;
            }
            if( clazz.isAssignableFrom( stringClass != null
                    ? stringClass
                    : (stringClass = loadClass( "java.lang.String" )) ) ) {
                return STRING;
            }
            if( clazz.isAssignableFrom( booleanClass != null
                    ? booleanClass
                    : (booleanClass = loadClass( "java.lang.Boolean" )) ) ) {
                return BOOLEAN;
            }
            if( clazz.isAssignableFrom( formulaRangeClass != null
                    ? formulaRangeClass
                    : (formulaRangeClass = loadClass( "com.inet.report.FormulaRange" )) ) ) {
                return new RangeNode( null );
            }
            // Reached for non-Object classes, so this check cannot match here; unrecognized
            // classes fall through to null.
            if( clazz.isAssignableFrom( objectClass != null
                    ? objectClass
                    : (objectClass = loadClass( "java.lang.Object" )) ) ) {
                return OBJECT;
            }
            return null;
        } catch( Exception e ) {
            return null;
        }
    }

    /**
     * Returns a meaningful string representation of this object.
     *
     * @return The meaningful string representation of this object.
     */
    public String toString() {
        switch( code ) {
            case 0:
                return "Number";
            case 1:
                return "Currency";
            case 2:
                return "String";
            case 3:
                return "Boolean";
            case 4:
                return "Date";
            case 5:
                return "Time";
            case 6:
                return "DateTime";
            case 15:
                return "Object";
            case 13:
                return "NoType";
            case 14:
                return "Binary";
            default:
                return "Type(" + code + ")";
        }
    }

    /**
     * Loads the class with the given name.
     *
     * @param className the fully qualified class name
     * @return the loaded class
     * @throws NoClassDefFoundError if the class can not be found
     */
    static Class loadClass( String className ) {
        try {
            return Class.forName( className );
        } catch( ClassNotFoundException e ) {
            // A missing core class is reported as NoClassDefFoundError; forClass catches only
            // Exception, so this error is not turned into null.
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    /**
     * Cached class objects used by forClass.
     */
    static Class byteArrayClass;
    static Class numberClass;
    static Class timeClass;
    static Class dateClass;
    static Class timestampClass;
    static Class stringClass;
    static Class booleanClass;
    static Class formulaRangeClass;
    static Class objectClass;
}
