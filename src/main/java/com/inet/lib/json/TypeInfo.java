/*
 * Caches reflection facts per Java type and uses them to create instances, locate fields and turn
 * strings into typed values. forType keeps one TypeInfo per Type in a shared static map. Each
 * instance fills its own lazy state (field cache, declared fields, super info, kinds, valueOf
 * method, constructor) on first use and reuses it afterwards. The JSON_* codes serve two roles:
 * getJsonKind classifies the type, while resolveKind stores a separate conversion code in
 * valueKind that parseValue switches on.
 */
package com.inet.lib.json;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class TypeInfo {

    private static final Map<Type, TypeInfo> typeCache = new ConcurrentHashMap<>();

    /**
     * Obtain {@link TypeInfo} for a given type.
     *
     * @param type to get the info from
     * @return {@link TypeInfo}
     */
    static TypeInfo forType(Type type) {
        // get and put are not one atomic step, so concurrent first calls can each build a
        // TypeInfo; the later put replaces the earlier one, and both describe the same class.
        TypeInfo info;
        if ((info = typeCache.get(type)) == null) {
            typeCache.put(type, info = new TypeInfo(type));
        }
        return info;
    }

    /**
     * Codes start at 1 so that 0 in jsonKind or valueKind means not yet resolved.
     */
    static final int JSON_NON_QUOTE = 1;
    static final int JSON_QUOTE = 2;
    static final int JSON_COLLECTION = 3;
    static final int JSON_MAP = 4;
    static final int JSON_ARRAY = 5;
    static final int JSON_ENUM = 6;
    static final int JSON_OBJECT = 7;

    /**
     * Caches names that findField resolved; names that match nothing are not stored and are
     * searched again each time.
     */
    private final Map<String, Field> fieldCache = new ConcurrentHashMap<>();
    private final Class<?> clazz;

    private Field[] declaredFields;
    private TypeInfo superInfo;
    private int jsonKind;

    private int valueKind;
    private Method valueOfMethod;

    /**
     * Set by create after the first successful construction and used directly on later calls.
     */
    private Constructor<?> constructor;

    private TypeInfo(Type type) {
        // rawClass throws ClassCastException for type variables and wildcards, so such types get
        // no TypeInfo.
        this.clazz = rawClass(type);
    }

    Class<?> getClazz() {
        return clazz;
    }

    Field findField(final String name) {
        Field field;
        if ((field = fieldCache.get(name)) != null) {
            return field;
        }
        return AccessController.doPrivileged(new PrivilegedAction<Field>() {

            @Override
            public Field run() {
                // Walks from the class up through its superclasses and takes the first declared
                // field of that name, so a subclass field hides a same-named one above it; private
                // fields are made accessible.
                Class<?> c = clazz;
                while (c != null) {
                    Field f;
                    try {
                        f = c.getDeclaredField(name);
                        f.setAccessible(true);
                        fieldCache.put(name, f);
                        return f;
                    } catch (NoSuchFieldException ex) {
                        c = c.getSuperclass();
                    }
                }
                return null;
            }

        });
    }

    private void resolveKind(String value, boolean relaxed) throws JsonException {
        // Order matters: char types, then String, then enums, then a public valueOf(String),
        // inherited ones included. A static valueOf means conversion by calling it, e.g. Integer;
        // an instance valueOf, or none at all, keeps the text as a string. valueKind is set before
        // the strict-mode exception, so a later strict call fails from parseValue without another
        // lookup.
        if (clazz == Character.class || clazz == char.class) {
            valueKind = JSON_QUOTE;
        } else if (clazz == String.class) {
            valueKind = JSON_COLLECTION;
        } else if (Enum.class.isAssignableFrom(clazz)) {
            valueKind = JSON_MAP;
        } else {
            try {
                valueOfMethod = clazz.getMethod("valueOf", String.class);
                if ((valueOfMethod.getModifiers() & java.lang.reflect.Modifier.STATIC) > 0) {
                    valueKind = JSON_NON_QUOTE;
                } else {
                    valueKind = JSON_COLLECTION;
                }
            } catch (Exception ex) {
                valueKind = JSON_COLLECTION;
                if (!relaxed) {
                    throw (JsonException)new JsonException("Value '" + value + "' can't convert to type: " + clazz).initCause(ex);
                }
            }
        }
    }

    /**
     * Return if this type has a method "valueOf".
     *
     * @return true if valueOf is possible
     */
    boolean hasValueOf() {
        // In relaxed mode resolveKind does not throw when no valueOf exists.
        if (valueKind == 0) {
            resolveKind(null, true);
        }
        return valueKind == JSON_NON_QUOTE;
    }

    /**
     * Convert value of a specific type.
     *
     * @param value the value to convert
     * @param relaxed if true the result is a string otherwise a json exception is thrown.
     * @return the string or the converted value
     * @throws JsonException when an error occurs
     */
    Object parseValue(String value, boolean relaxed) throws JsonException {
        // The case labels hold valueKind codes, not jsonKind meanings, as the case comments show.
        switch (valueKind) {
            case JSON_NON_QUOTE: // static valueOf(String)
                try {
                    // A failure of the static method, e.g. Integer.valueOf("x"), surfaces as
                    // JsonException with the cause attached.
                    return valueOfMethod.invoke(null, value);
                } catch (Exception ex) {
                    throw (JsonException)new JsonException("Value '" + value + "' can't convert to type: " + clazz).initCause(ex);
                }
            case JSON_QUOTE: // char
                return Character.valueOf(value.charAt(0));
            case JSON_COLLECTION: // string
                if (relaxed) {
                    return value;
                }
                throw new JsonException("Value '" + value + "' can't convert to type: " + clazz);
            case JSON_MAP: // enum
                // Enum.valueOf needs the exact constant name and throws IllegalArgumentException
                // otherwise.
                return Enum.valueOf((Class<? extends Enum>)clazz, value);
            default: // unknown
                // resolveKind always leaves valueKind non-zero, so this recursion runs at most
                // once.
                resolveKind(value, relaxed);
                return parseValue(value, relaxed);
        }
    }

    /**
     * Create a new instance from the {@link TypeInfo#getClazz()}.
     * <p>
     * No constructor is needed. Also private constructors are possible.
     * </p>
     *
     * @return the new instance
     * @throws JsonException if an exception occurred
     */
    Object create() throws JsonException {
        try {
            if (constructor != null) {
                return constructor.newInstance();
            }
        } catch (Exception ex) {
            throw JsonException.wrap(ex);
        }
        try {
            // possible the priviledged way for private constructors
            return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {

                @Override
                public Object run() throws Exception {
                    Constructor<?> c = clazz.getDeclaredConstructor();
                    c.setAccessible(true);
                    Object obj = c.newInstance();
                    constructor = c;
                    return obj;
                }

            });
        } catch (Exception exc) {
            // Reached when no usable no-argument constructor exists; checked failures arrive
            // wrapped in PrivilegedActionException. A type that ArrayList can stand for, such as
            // List or Collection, gets an ArrayList; Set gets a HashSet; anything else, Map
            // interfaces included, fails. The chosen constructor is cached, so later calls use it
            // directly.
            if (clazz.isAssignableFrom(ArrayList.class)) {
                try {
                    constructor = ArrayList.class.getConstructor();
                    return constructor.newInstance();
                } catch (Exception e) {
                    throw JsonException.wrap(e);
                }
            } else if (clazz.isAssignableFrom(Set.class)) {
                try {
                    constructor = HashSet.class.getConstructor();
                    return constructor.newInstance();
                } catch (Exception e) {
                    throw JsonException.wrap(e);
                }
            }

            throw JsonException.wrap(exc);
        }
    }

    /*
     * Obtain the raw Class<T> from a Type.
     */
    private Class<?> rawClass(Type type) {
        // A generic array type is rebuilt from a zero-length array of the component's raw class,
        // e.g. List<String>[] gives List[].class; the final cast throws ClassCastException for
        // type variables and wildcards.
        if (type instanceof ParameterizedType) {
            return (Class<?>)((ParameterizedType)type).getRawType();
        } else if (type instanceof GenericArrayType) {
            return Array.newInstance(rawClass(((GenericArrayType)type).getGenericComponentType()), 0).getClass();
        } else {
            return (Class<?>)type;
        }
    }

    /**
     * Get all declared fields of this type.
     * <p>
     * Fields are all set as accessible.
     * </p>
     *
     * @return declared fields
     */
    Field[] getDeclaredFields() {
        if (declaredFields == null) {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {

                @Override
                public Object run() {
                    // First looks up a public method named getDeclaredFields on the type itself
                    // and invokes it with a null receiver, which only works for a static one. Any
                    // failure is ignored and Class.getDeclaredFields is used instead, which lists
                    // only this class's own fields.
                    Field[] declaredFields = null;
                    try {
                        declaredFields = (Field[])clazz.getMethod("getDeclaredFields").invoke(null);
                    } catch (Throwable t) {
                        // ignore
                    }
                    if (declaredFields == null) {
                        declaredFields = clazz.getDeclaredFields();
                    }
                    for (int i = 0; i < declaredFields.length; i++) {
                        declaredFields[i].setAccessible(true);
                    }
                    // Stored only after every field is accessible; no lock guards this, so
                    // concurrent first calls may compute it twice.
                    TypeInfo.this.declaredFields = declaredFields;
                    return null;
                }
            });
        }
        return declaredFields;
    }

    TypeInfo getSuperInfo() {
        // this marks "no superclass" so that null keeps meaning "not computed"; getSuperclass is
        // null for Object, interfaces and primitive types, and for those null is returned.
        if (superInfo == null) {
            Class<?> superClass = clazz.getSuperclass();
            if (superClass == null) {
                // Object class
                superInfo = this;
            } else {
                superInfo = forType(superClass);
            }
        }
        return superInfo == this ? null : superInfo;
    }

    /**
     * Returns an integer indicating the type of the fields.
     *
     * @return kind
     */
    int getJsonKind() {
        // Checks run in order, so Collection wins over Map for a type implementing both, and
        // hasValueOf is consulted only for types that match none of the earlier tests. A type with
        // a static valueOf(String) is then classed like a quoted string, and everything left is a
        // plain object.
        if (jsonKind == 0) {
            if (Number.class.isAssignableFrom(clazz) || Boolean.class.isAssignableFrom(clazz)) {
                jsonKind = JSON_NON_QUOTE;
            } else if (Collection.class.isAssignableFrom(clazz)) {
                jsonKind = JSON_COLLECTION;
            } else if (Map.class.isAssignableFrom(clazz)) {
                jsonKind = JSON_MAP;
            } else if (String.class == clazz || Character.class == clazz) {
                jsonKind = JSON_QUOTE;
            } else if (clazz.isArray()) {
                jsonKind = JSON_ARRAY;
            } else if (Enum.class.isAssignableFrom(clazz)) {
                jsonKind = JSON_ENUM;
            } else if (hasValueOf()) {
                jsonKind = JSON_QUOTE;
            } else {
                jsonKind = JSON_OBJECT;
            }
        }
        return jsonKind;
    }
}
