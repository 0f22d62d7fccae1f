package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.lib.util.DebugUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper for a class
 */
@InternalApi
public class ClassWrapper {

    /**
     * Cache of wrappers keyed by the requested Type, shared by all threads. A parameterized type
     * and its raw class get separate entries.
     */
    private static final Map<Type, ClassWrapper> CLASSES = new ConcurrentHashMap<Type, ClassWrapper>();

    /**
     * Shared marker for "resolved, no type arguments". getTypeArguments turns it into null, so it
     * is never handed out.
     */
    private static final Type[] EMPTY_TYPE_ARGUMENTS = new Type[0];

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write any value, no escaping or quotes required.
     */
    public static final int JSON_NON_QUOTE = 1;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write string values. The writer must escape some special characters
     * and place the result between quotes.
     */
    public static final int JSON_QUOTE = 2;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a collection.
     */
    public static final int JSON_COLLECTION = 3;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a Map.
     */
    public static final int JSON_MAP = 4;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a array.
     */
    public static final int JSON_ARRAY = 5;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a enum.
     */
    public static final int JSON_ENUM = 6;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a object.
     */
    public static final int JSON_OBJECT = 7;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a date.
     */
    public static final int JSON_DATE = 8;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a Boolean.
     */
    public static final int JSON_BOOLEAN = 9;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a Byte.
     */
    public static final int JSON_BYTE = 10;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a Short.
     */
    public static final int JSON_SHORT = 11;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a Integer.
     */
    public static final int JSON_INTEGER = 12;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a Long.
     */
    public static final int JSON_LONG = 13;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a Float.
     */
    public static final int JSON_FLOAT = 14;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a Double.
     */
    public static final int JSON_DOUBLE = 15;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a Character.
     */
    public static final int JSON_CHAR = 16;

    /**
     * Hint for {@link ClassWrapper#getJsonType()}. Write a byte[].
     */
    public static final int JSON_BYTES = 17;

    private final Class<?> clazz;

    private final Type type;

    private final Map<String, Field> fields = new ConcurrentHashMap<String, Field>();

    private Constructor<?> ctor;

    private Constructor<?> ctorWithSize;

    /**
     * 0 means not yet resolved. 1 means a static valueOf(String), 2 char, 3 plain string or
     * guessed scalar, 4 enum.
     */
    private int valueOfType;

    private Method valueOf;

    private JsonSubTypeResolver<?> subTypeResolver;

    private DeclaredField[] declaredFields;

    /**
     * 0 means not yet computed. Otherwise it holds one of the JSON_* constants.
     */
    private int jsonType;

    /**
     * Stays null until getTypeArguments runs. After that it is never null, possibly
     * EMPTY_TYPE_ARGUMENTS.
     */
    private Type[] typeArguments;

    private ClassWrapper( final Type type )
    {
        // The raw class is resolved before the instance is cached. A Type that is none of Class,
        // ParameterizedType or GenericArrayType fails the cast here.
        clazz = getClass( type );
        this.type = type;
    }

    /**
     * Returns the wrapper for the request type
     *
     * @param type the type
     * @param root the root class where {@code type} is contained in {@link Field#getGenericType()}, it is null if the
     *            {@code type} is the nested class.
     * @return the wrapper
     */
    @Nonnull
    public static ClassWrapper getWrapper( @Nonnull Type type, @Nullable Type root )
    {
        ClassWrapper wr;
        // The lookup uses the original type, but the entry may be stored under the rewritten type.
        // A type whose variables were substituted is rebuilt on every call.
        if( ( wr = CLASSES.get( type ) ) == null )
        {
            // Type variables in a field's generic type, for example List<T>, are resolved against
            // the concrete arguments of the root class's hierarchy.
            if( root != null && type instanceof ParameterizedType )
            {
                boolean replaced = false;
                ParameterizedType pt = (ParameterizedType)type;
                Type[] parameterTypes = pt.getActualTypeArguments();
                for( int i = 0; i < parameterTypes.length; i++ )
                {
                    Type parameterType = parameterTypes[i];
                    if( parameterType instanceof TypeVariable<?> )
                    {
                        final TypeVariable<?> typeVar = (TypeVariable<?>)parameterType;
                        typeVar.getName();
                        Class<?> declaringClass = (Class<?>)typeVar.getGenericDeclaration();
                        ArrayList<ClassWrapper> containerClasses = new ArrayList<ClassWrapper>();
                        Type superClass = root;
                        // Walks from root up to the class declaring T. If the declaring class is
                        // never reached, the walk stops at Object, whose superclass is null.
                        do
                        {
                            ClassWrapper superClassWrapper = getWrapper( superClass, null );
                            containerClasses.add( superClassWrapper );
                            superClass = superClassWrapper.clazz.getSuperclass();
                        }
                        while( superClass != null && superClass != declaringClass );

                        // Searches from the topmost collected class down and takes the first one
                        // with enough arguments. The argument is matched by the variable's
                        // position in the type parameters of its declaring class.
                        int index = Arrays.asList( declaringClass.getTypeParameters() ).indexOf( typeVar );
                        for( int j = containerClasses.size() - 1; j >= 0; j-- )
                        {
                            ClassWrapper superClassWrapper = containerClasses.get( j );
                            Type[] superClassParameterTypes = superClassWrapper.getTypeArguments();
                            if( superClassParameterTypes != null && superClassParameterTypes.length > index )
                            {
                                parameterTypes[i] = superClassParameterTypes[index];
                                replaced = true;
                                break;
                            }
                        }
                    }
                    // Once one argument is replaced, 'replaced' stays true, so the type is rebuilt
                    // after every remaining index as well.
                    if( replaced )
                    {
                        type = new JsonParameterizedType( pt.getRawType(), parameterTypes );
                    }
                }
            }

            final Type t = type;
            // Void gets a wrapper whose create() returns null, so a resolver that yields no
            // subtype produces a null value instead of an instantiation error.
            wr = ( t != Void.class ? new ClassWrapper( t ) : new ClassWrapper( t )
            {
                @Override
                @Nonnull
                Object create() throws JsonException
                {
                    return null;
                }
            } );
            // Two threads can race and each build a wrapper. The later put wins, and both wrappers
            // are equivalent.
            CLASSES.put( t, wr );
        }
        return wr;
    }

    /**
     * Get the wrapped class.
     *
     * @return class
     */
    @Nonnull
    public Class<?> getClazz()
    {
        return clazz;
    }

    /**
     * Find a field
     *
     * @param name the name
     * @return the field or null
     */
    @Nullable
    Field findField( @Nonnull final String name )
    {
        Field field;
        if( ( field = fields.get( name ) ) != null )
        {
            return field;
        }
        // The first miss loads every serializable field under its JSON name, including annotated
        // names and superclass fields.
        for( DeclaredField df : getDeclaredFields() )
        {
            Field f = df.getField();
            fields.put( df.getName(), f );
        }
        if( ( field = fields.get( name ) ) != null )
        {
            return field;
        }
        // Fallback by Java field name through the whole hierarchy. This reaches static and
        // transient fields too, and a hit is cached for later lookups.
        return AccessController.doPrivileged( new PrivilegedAction<Field>()
        {
            @Override
            public Field run()
            {
                Class<?> cla = clazz;
                while( cla != null )
                {
                    try
                    {
                        Field field = cla.getDeclaredField( name );
                        field.setAccessible( true );
                        fields.put( name, field );
                        return field;
                    }
                    catch( NoSuchFieldException ex )
                    {
                        cla = cla.getSuperclass();
                    }
                }
                return null;
            }
        } );
    }

    /**
     * Decides how a string converts to this class. Resolution happens only once, because
     * valueOfType never returns to 0.
     */
    private void valueOfInit() throws JsonException
    {
        if( clazz == Character.class || clazz == char.class )
        {
            valueOfType = 2;
        }
        else if( clazz == String.class )
        {
            valueOfType = 3;
        }
        else if( Enum.class.isAssignableFrom( clazz ) )
        {
            valueOfType = 4;
        }
        else
        {
            try
            {
                valueOf = clazz.getMethod( "valueOf", String.class );
                // An instance method named valueOf cannot be used as a factory, so it is treated
                // like having none.
                if( ( valueOf.getModifiers() & Modifier.STATIC ) > 0 )
                {
                    valueOfType = 1;
                }
                else
                {
                    valueOfType = 3;
                }
            }
            catch( Exception ex )
            {
                valueOfType = 3;
            }
        }
    }

    /**
     * Check if the class has a static {@code valueOf(String)} method.
     *
     * @return true if this class can be created by a string value.
     */
    boolean hasValueOf()
    {
        if( valueOfType == 0 )
        {
            valueOfInit();
        }
        return valueOfType == 1;
    }

    /**
     * Convert a string into the base class.
     *
     * @param value the value
     * @param fallbackToString if no conversion is found it can fallback to a string value.
     * @return the instance object
     * @throws JsonException if value not match to the class
     */
    @Nullable
    Object valueOf( String value, boolean fallbackToString ) throws JsonException
    {
        // valueOfType 0 falls through to initialisation and a recursive retry, which then hits one
        // of the cases.
        switch( valueOfType )
        {
            case 1:
                try
                {
                    return valueOf.invoke( null, value );
                }
                catch( Exception ex )
                {
                    throw (JsonException)new JsonException( "Value '" + value + "' can't convert to type: " + clazz ).initCause( ex );
                }
            case 2:
                // Only the first character is taken, and an empty string throws
                // StringIndexOutOfBoundsException.
                return value.charAt( 0 );
            case 3:
                if( fallbackToString )
                {
                    return value;
                }
                // Guesses a scalar from the text. "42" becomes an Integer, "3000000000" a Long,
                // because it exceeds the int range, and "1.5" a Double.
                switch( value )
                {
                    case "true":
                        return Boolean.TRUE;
                    case "false":
                        return Boolean.FALSE;
                    default:
                        // try Number
                        try
                        {
                            return Integer.valueOf( value );
                        }
                        catch( NumberFormatException e2 )
                        {
                            try
                            {
                                return Long.valueOf( value );
                            }
                            catch( NumberFormatException e3 )
                            {
                                try
                                {
                                    return Double.valueOf( value );
                                }
                                catch( NumberFormatException e4 )
                                {
                                    throw new JsonException( "Value '" + value + "' can't convert to type: " + clazz );
                                }
                            }
                        }
                }
            case 4:
                return Enum.valueOf( (Class<Enum>)clazz, value );
        }
        valueOfInit();
        return valueOf( value, fallbackToString );
    }

    /**
     * Create a object by this class
     *
     * @return new instance
     * @throws JsonException by a exception
     */
    @Nonnull
    Object create() throws JsonException
    {
        // The no-arg constructor found on the first success is cached. Later calls skip the
        // privileged lookup.
        try
        {
            if( ctor == null )
            {
                try
                {
                    return AccessController.doPrivileged( new PrivilegedExceptionAction<Object>()
                    {
                        @Override
                        public Object run() throws Exception
                        {
                            final Constructor<?> constructor = clazz.getDeclaredConstructor();
                            constructor.setAccessible( true );
                            final Object obj = constructor.newInstance();
                            ClassWrapper.this.ctor = constructor;
                            return obj;
                        }
                    } );
                }
                catch( Exception ex )
                {
                    // Interfaces and abstract types like List, Collection, Set or Map have no
                    // usable constructor, so a default implementation is used. The order matters:
                    // Collection matches ArrayList before Set.
                    if( clazz.isAssignableFrom( ArrayList.class ) )
                    {
                        ctor = ArrayList.class.getConstructor();
                    }
                    else if( clazz.isAssignableFrom( Set.class ) )
                    {
                        ctor = HashSet.class.getConstructor();
                    }
                    else if( clazz.isAssignableFrom( Map.class ) )
                    {
                        ctor = HashMap.class.getConstructor();
                    }
                    else
                    {
                        throw ex;
                    }
                }
            }
            // Reached only on the fallback path or after a cached success. The first successful
            // call returns from inside the privileged block.
            return ctor.newInstance();
        }
        catch( PrivilegedActionException ex )
        {
            // Unwraps the exception from the privileged action, so callers see the real
            // constructor or reflection failure.
            throw JsonException.create( ex.getCause() );
        }
        catch( Exception ex )
        {
            throw JsonException.create( ex );
        }
    }

    /**
     * Create a object by this class
     *
     * @param initialSize
     * @return new instance
     * @throws JsonException by a exception
     */
    @Nonnull
    Object create( final int initialSize ) throws JsonException
    {
        try
        {
            if( ctorWithSize == null )
            {
                try
                {
                    return AccessController.doPrivileged( new PrivilegedExceptionAction<Object>()
                    {
                        @Override
                        public Object run() throws Exception
                        {
                            final Constructor<?> constructor = clazz.getDeclaredConstructor( int.class );
                            constructor.setAccessible( true );
                            final Object obj = constructor.newInstance( Integer.valueOf( initialSize ) );
                            ClassWrapper.this.ctorWithSize = constructor;
                            return obj;
                        }
                    } );
                }
                catch( Exception ex )
                {
                    if( clazz.isAssignableFrom( ArrayList.class ) )
                    {
                        ctorWithSize = ArrayList.class.getConstructor( int.class );
                    }
                    else if( clazz.isAssignableFrom( Set.class ) )
                    {
                        ctorWithSize = HashSet.class.getConstructor( int.class );
                    }
                    else if( clazz.isAssignableFrom( Map.class ) )
                    {
                        ctorWithSize = HashMap.class.getConstructor( int.class );
                    }
                    else
                    {
                        throw ex;
                    }
                    ctorWithSize.setAccessible( true );
                }
            }
            return ctorWithSize.newInstance( Integer.valueOf( initialSize ) );
        }
        catch( PrivilegedActionException ex )
        {
            throw JsonException.create( ex.getCause() );
        }
        catch( Exception ex )
        {
            throw JsonException.create( ex );
        }
    }

    /**
     * Get the base class of a {@link Type}
     *
     * @param type the type
     * @return the base class
     */
    @Nonnull
    private Class<?> getClass( @Nonnull Type type )
    {
        if( type instanceof ParameterizedType )
        {
            return (Class<?>)( (ParameterizedType)type ).getRawType();
        }
        else if( type instanceof GenericArrayType )
        {
            type = ( (GenericArrayType)type ).getGenericComponentType();
            // A generic array such as List<String>[] maps to the array class of its raw component,
            // here List[].
            return Array.newInstance( getClass( type ), 0 ).getClass();
        }
        return (Class<?>)type;
    }

    /**
     * Find the fields that may be of interest during JSON processing. Static and transient fields and fields that
     * can't be made accessible will be ignored.
     *
     * @return The fields
     */
    @Nonnull
    public DeclaredField[] getDeclaredFields()
    {
        if( declaredFields == null )
        {
            // The result is stored in declaredFields and not synchronized. Concurrent first calls
            // may compute it twice with the same outcome.
            AccessController.doPrivileged( new PrivilegedAction<Object>()
            {
                @Override
                public Object run()
                {
                    String name = clazz.getName();
                    // In debug mode, own-package classes must carry @JsonData. This check catches
                    // accidental serialization of internal types.
                    if( DebugUtils.DEBUG && name.startsWith( "com.inet." ) && clazz.getDeclaredAnnotation( JsonData.class ) == null )
                    {
                        throw new JsonException( clazz + " has no JsonData annotation" );
                    }
                    Field[] fields = null;
                    // a class can provide its own static getDeclaredFields() method
                    try
                    {
                        Method method = clazz.getMethod( "getDeclaredFields" );
                        fields = (Field[])method.invoke( null );
                    }
                    catch( Throwable e )
                    {
                        // ignore
                    }
                    if( fields == null )
                    {
                        fields = clazz.getDeclaredFields();
                    }
                    for( int i = 0; i < fields.length; i++ )
                    {
                        Field field = fields[i];
                        // Static and transient fields are dropped. The mask test is nonzero if
                        // either modifier is set.
                        boolean nonserializable = ( field.getModifiers() & ( Modifier.STATIC | Modifier.TRANSIENT ) ) > 0;
                        if( !nonserializable )
                        {
                            // java 9 can throw a exception
                            try
                            {
                                // Module encapsulation can refuse access here. Such fields are
                                // skipped silently, but rethrown in debug mode.
                                field.setAccessible( true );
                            }
                            catch( RuntimeException ex )
                            {
                                nonserializable = true;
                                if( DebugUtils.DEBUG )
                                {
                                    throw ex;
                                }
                            }
                        }
                        if( nonserializable )
                        {
                            // Removes element i by shifting the tail left one place. The i-- makes
                            // the loop look at the shifted element next.
                            Field[] copy = Arrays.copyOf( fields, fields.length - 1 );
                            System.arraycopy( fields, i + 1, copy, i, copy.length - i );
                            fields = copy;
                            i--;
                        }
                    }
                    DeclaredField[] dFields = new DeclaredField[fields.length];
                    for( int i = 0; i < fields.length; i++ )
                    {
                        Field field = fields[i];
                        dFields[i] = new DeclaredField( field );
                    }

                    Class<?> superClass = clazz.getSuperclass();
                    if( superClass != null )
                    {
                        // Superclass fields come first, then this class's fields, so a subclass
                        // field with the same JSON name follows its parent's.
                        DeclaredField[] superFields = ClassWrapper.getWrapper( superClass, null ).getDeclaredFields();
                        if( superFields.length > 0 )
                        {
                            int length = superFields.length;
                            superFields = Arrays.copyOf( superFields, length + dFields.length );
                            System.arraycopy( dFields, 0, superFields, length, dFields.length );
                            dFields = superFields;
                        }
                    }
                    // The duplicate check sees only this class's own Java names, not JSON names or
                    // inherited fields.
                    if( DebugUtils.DEBUG && fields.length > 0 )
                    {
                        HashSet<String> fieldsSet = new HashSet<>();
                        for( Field field : fields )
                        {
                            if( !fieldsSet.add( field.getName() ) )
                            {
                                throw new JsonException( clazz + " has a duplicate field: " + field.getName() );
                            }
                        }
                    }
                    declaredFields = dFields;
                    return null;
                }
            } );
        }
        return declaredFields;
    }

    /**
     * Get the json type
     *
     * @return the type, following the values JSON_*
     * @see #JSON_NON_QUOTE
     * @see #JSON_QUOTE
     * @see #JSON_COLLECTION
     * @see #JSON_MAP
     * @see #JSON_OBJECT
     */
    public int getJsonType()
    {
        // The branch order is significant. Numbers are checked before collections, and byte[]
        // before general arrays. hasValueOf is tested only after Date and enums, and before
        // CharSequence.
        if( jsonType == 0 )
        {
            // first check the primitive types and their wrappers, then collections, maps, strings and the rest
            if( Boolean.class == clazz || boolean.class == clazz )
            {
                jsonType = JSON_BOOLEAN;
            }
            else if( Byte.class == clazz || byte.class == clazz )
            {
                jsonType = JSON_BYTE;
            }
            else if( Short.class == clazz || short.class == clazz )
            {
                jsonType = JSON_SHORT;
            }
            else if( Integer.class == clazz || int.class == clazz )
            {
                jsonType = JSON_INTEGER;
            }
            else if( Long.class == clazz || long.class == clazz )
            {
                jsonType = JSON_LONG;
            }
            else if( Float.class == clazz || float.class == clazz )
            {
                jsonType = JSON_FLOAT;
            }
            else if( Double.class == clazz || double.class == clazz )
            {
                jsonType = JSON_DOUBLE;
            }
            else if( Number.class.isAssignableFrom( clazz ) )
            {
                jsonType = JSON_NON_QUOTE;
            }
            else if( Collection.class.isAssignableFrom( clazz ) )
            {
                jsonType = JSON_COLLECTION;
            }
            else if( Map.class.isAssignableFrom( clazz ) )
            {
                jsonType = JSON_MAP;
            }
            else if( String.class == clazz )
            {
                jsonType = JSON_QUOTE;
            }
            else if( Character.class == clazz || char.class == clazz )
            {
                jsonType = JSON_CHAR;
            }
            else if( byte[].class == clazz )
            {
                jsonType = JSON_BYTES;
            }
            else if( clazz.isArray() )
            {
                jsonType = JSON_ARRAY;
            }
            else if( Enum.class.isAssignableFrom( clazz ) )
            {
                jsonType = JSON_ENUM;
            }
            else if( Date.class == clazz )
            {
                jsonType = JSON_DATE;
            }
            else if( hasValueOf() )
            {
                // A type with a static valueOf(String), such as BigDecimal, is written as a quoted
                // string.
                jsonType = JSON_QUOTE;
            }
            else if( CharSequence.class.isAssignableFrom( clazz ) )
            {
                jsonType = JSON_QUOTE;
            }
            else
            {
                jsonType = JSON_OBJECT;
            }
        }
        return jsonType;
    }

    /**
     * Get all type arguments
     *
     * @return type arguments or null
     */
    @Nullable
    public Type[] getTypeArguments()
    {
        if( typeArguments == null )
        {
            Type[] typeArguments;
            if( type instanceof ParameterizedType )
            {
                typeArguments = ( (ParameterizedType)type ).getActualTypeArguments();
                try
                {
                    // Wrapping each argument validates it. A TypeVariable or wildcard fails the
                    // Class cast, and then the class counts as having no arguments.
                    for( Type type : typeArguments )
                    {
                        getWrapper( type, null );
                    }
                }
                catch( Exception ex )
                {
                    // this must be a variable type
                    typeArguments = EMPTY_TYPE_ARGUMENTS;
                }
            }
            else
            {
                // For a plain class, the arguments come from its generic superclass. For example,
                // class A extends B<String> yields [String].
                Type superType = clazz.getGenericSuperclass();
                if( superType != null )
                {
                    ClassWrapper wr = getWrapper( superType, null );
                    typeArguments = wr.getTypeArguments();
                    if( typeArguments == null )
                    {
                        typeArguments = EMPTY_TYPE_ARGUMENTS;
                    }
                }
                else
                {
                    typeArguments = EMPTY_TYPE_ARGUMENTS;
                }
            }
            this.typeArguments = typeArguments;
        }
        // An empty result is reported as null, to match the method contract.
        if( typeArguments.length == 0 )
        {
            return null;
        }
        return typeArguments;
    }

    /**
     * Check if this class has a resolver to resolve the type at runtime for a generic type.
     *
     * @return true, if a resolver is set
     */
    boolean hasGetTypeFor()
    {
        return subTypeResolver != null;
    }

    /**
     * Set the resolver for the runtime sub type
     *
     * @param resolver the resolver
     */
    void setSubTypeResolver( @Nullable JsonSubTypeResolver<?> resolver )
    {
        subTypeResolver = resolver;
    }

    /**
     * Resolve the runtime type by the current json context
     *
     * @param values current values
     * @param finalValues additional values
     * @return the type that can be resolved to the current context
     * @throws JsonException if something not match to resolve a type
     */
    @Nonnull
    Type getTypeFor( Map<String, Object> values, HashMap<String, Object> finalValues ) throws JsonException
    {
        // Call this only when hasGetTypeFor() is true, since the resolver is otherwise null. A
        // null result maps to Void, and Void creates a null value.
        Class<?> type = subTypeResolver.getTypeFor( values, finalValues );
        return type != null ? type : Void.class;
    }

}
