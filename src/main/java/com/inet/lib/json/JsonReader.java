/*
 * Parses JSON text from a Reader one character at a time and builds Java values shaped by a target
 * reflection Type. readAny looks at the first non-blank character and hands off to string,
 * collection or array, object or map, or bare-token handling. Each of these calls readAny again
 * for nested values, so the nesting of the data drives the recursion. All input passes through
 * read with a one-character pushback, and the string readers share one StringBuilder. TypeInfo
 * supplies new instances, field lookups and string conversion. Object keys that match no field can
 * be kept as raw JSON text in the unknownFields map instead of failing.
 */
package com.inet.lib.json;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Reads JSON data and converts it into objects.
 *
 */
class JsonReader {

    private final Reader reader;
    /**
     * Scratch buffer shared by readString, readValue and readRawValue; each clears it first, so
     * its text is valid only until the next such call, which is why they return toString() copies.
     */
    private final StringBuilder buffer;

    /**
     * Per target object, the raw JSON text of keys that matched no field; when null, storeUnknown
     * refuses and readObject throws.
     */
    private final Map<Object, Map<String, String>> unknownFields;

    /**
     * One-character pushback: when set, the next read returns pushedChar instead of touching the
     * reader; there is a single slot, so each unread must be consumed by a read before the next
     * unread.
     */
    private boolean pushedBack;
    private int pushedChar;

    /**
     * Creates a JsonReader instance.
     *
     * @param reader the reader to read data from
     * @param unknownFields a map which takes unknown fields
     */
    JsonReader(Reader reader, Map<Object, Map<String, String>> unknownFields) {
        this.buffer = new StringBuilder();
        this.reader = reader;
        this.unknownFields = unknownFields;
    }

    /**
     * Reads a JSON array and returns its contents.
     *
     * @param targetTypes a list of expected types for the array elements
     * @return an array.
     */
    Object[] readArray(Type[] targetTypes) throws IOException, JsonException {
        // Reads exactly targetTypes.length elements, converting element i with targetTypes[i], and
        // demands a ',' after every element but the last and a ']' after the last. Example: types
        // {int, String} with [1,"a"] give {1, "a"}, while [1] throws at ']' because i=0 < 1, and
        // [1,"a",2] throws at the second ',' because i=1 is the last index. With an empty
        // targetTypes the loop never runs and the ']' after '[' stays unread.
        Object[] result = new Object[targetTypes.length];
        int ch;
        switch (ch = nextChar()) {
        case '[':
            for (int i = 0; i < targetTypes.length; i++) {
                result[i] = readAny(targetTypes[i]);
                switch (ch = nextChar()) {
                case ',':
                    if (i >= targetTypes.length - 1) {
                        throw new JsonException("Unexpected character: " + (char)ch);
                    }
                    break;
                case ']':
                    if (i < targetTypes.length - 1) {
                        throw new JsonException("Unexpected character: " + (char)ch);
                    }
                    break;
                default:
                    throw new JsonException("Unexpected character: " + (char)ch);
                }
            }
            break;
        default:
            throw new JsonException("Unexpected character: " + (char)ch);
        }
        return result;
    }

    /*
     * Fallback to detect the JSON expression beginning.
     */
    Object readAny(Type targetType) throws IOException {
        // A -1 here means the input ended where a value was required; quotes of either kind start
        // a string, '[' a collection or array and '{' an object or map.
        int ch = nextChar();
        switch (ch) {
        case -1:
            throw new JsonException("Unexpected end of JSON data");
        case '"':
        case '\'':
            return convertString(readString((char)ch), targetType);
        case '[':
            return readCollection(targetType);
        case '{':
            // Any failure inside object reading, reflection errors included, leaves here through
            // JsonException.wrap.
            try {
                return readObject(targetType);
            } catch (Exception e) {
                throw JsonException.wrap(e);
            }
        default:
            // Anything else (numbers, true, false, null) is a bare token: the character is pushed
            // back so readRawValue sees it, and surrounding whitespace is trimmed, e.g. ' 42 ' for
            // int gives Integer 42.
            unread(ch);
            return convertScalar(readRawValue().trim(), targetType);
        }
    }

    /*
     * Implementation of reading a JSON object as map or typed object.
     */
    @SuppressWarnings("unchecked")
    Object readObject(Type sourceType) throws IOException {
        TypeInfo typeInfo = TypeInfo.forType(sourceType);
        Type keyType;
        Object result;
        Type valueType;
        int ch;
        boolean map;
        boolean expected;
        Object value;
        Object key;

        // The created instance decides the mode: a Map stores every pair, with keys and values
        // typed by the declared type arguments or Object for a raw class, while any other object
        // matches each key to a field by name and reads the value with that field's generic type.
        result = typeInfo.create();
        if (result instanceof Map<?, ?>) {
            map = true;
            keyType = valueType = Object.class;
            if (sourceType instanceof ParameterizedType) {
                Type[] paramTypes = ((ParameterizedType)sourceType).getActualTypeArguments();
                keyType = paramTypes[0];
                valueType = paramTypes[1];
            }
        } else {
            map = false;
            keyType = String.class;
            valueType = null;
        }
        // expected is true at the start and after each comma, so a leading or doubled comma
        // throws; a trailing comma before '}' is accepted, and a key is read whether or not a
        // comma preceded it.
        expected = true;
        while (true) {
            ch = nextChar();
            switch (ch) {
            case -1:
                throw new JsonException("Unexpected end of JSON data");
            case '}':
                return result;
            case ',':
                if (expected) {
                    throw new JsonException("Unexpected character: " + (char)ch);
                }
                expected = true;
                continue;
            default:
                expected = false;
                unread(ch);
                // Keys go through readAny, so quoted and unquoted keys are both read; for a plain
                // object the key type is String.
                key = readAny(keyType);
                ch = nextChar();
                if (ch != ':') {
                    throw new JsonException("Expected a character ':' after a key name.");
                }
                if (!map) {
                    // findField searches the class first and then its superclasses.
                    Field field = typeInfo.findField(String.valueOf(key));
                    if (field == null) {
                        // readRawValue captures the whole value, nested brackets included, as
                        // text; the break leaves only the switch, so the loop goes on to the next
                        // pair.
                        if (!storeUnknown(result, String.valueOf(key), readRawValue())) {
                            throw new JsonException("Field '" + key + "' not found in " + result.getClass().getName() + ".");
                        }
                        break;
                    }
                    // The field's generic type, e.g. List<Integer>, lets a nested collection get
                    // typed elements.
                    value = readAny(field.getGenericType());
                    try {
                        field.set(result, value);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    value = readAny(valueType);
                    ((Map<Object, Object>)result).put(key, value);
                }
            }
        }
    }

    /*
     * Implementation of reading a JSON array as collection or array.
     */
    @SuppressWarnings("unchecked")
    private Object readCollection(Type sourceType) throws IOException {
        TypeInfo sourceInfo = TypeInfo.forType(sourceType);
        Class<?> sourceClass = sourceInfo.getClazz();
        Class<?> targetClass;
        Type targetType = sourceType;
        // walks up the class hierarchy until a parameterized type is found
        Class<?> currentClass = sourceClass;
        // Finds the element class: a parameterized type gives its first type argument, e.g.
        // List<String> gives String; otherwise the loop climbs generic superclasses, so a class
        // extending ArrayList<String> also gives String. It ends with Object when
        // getGenericSuperclass returns null, as for interfaces, or reaches Object.class.
        do {
            if (targetType instanceof ParameterizedType) {
                ParameterizedType paramTypes = (ParameterizedType)targetType;
                try {
                    // forType throws ClassCastException when the argument is a type variable or
                    // wildcard, because TypeInfo.rawClass can only cast it to Class.
                    targetClass = TypeInfo.forType(paramTypes.getActualTypeArguments()[0]).getClazz();
                } catch (ClassCastException e) {
                    // fallback if a super array or collection is used example: <T, Map<String,T>>
                    targetClass = Object.class;
                }
                break;
            }
            targetType = currentClass.getGenericSuperclass();
            currentClass = currentClass.getSuperclass();
            targetClass = Object.class;
        } while (targetType != null && targetType != Object.class);

        Collection<Object> result;
        // Arrays are gathered in an ArrayList first because the length is known only at ']'; the
        // component type replaces whatever the loop found.
        if (sourceClass.isArray()) {
            result = new ArrayList<>();
            targetClass = sourceClass.getComponentType();
        } else {
            // Other types get their instance from TypeInfo.create, which falls back to ArrayList
            // or HashSet for list- or set-like interfaces.
            result = (Collection<Object>)newInstance(sourceType);
        }

        // Same comma rule as readObject: a leading or doubled comma throws, a trailing comma
        // before ']' does not.
        boolean expected = true;
        while (true) {
            int ch = nextChar();
            switch (ch) {
            case -1:
                throw new JsonException("Unexpected end of JSON data");
            case ']':
                if (sourceClass.isArray()) {
                    // Array.set unwraps boxed values for primitive arrays, so [1,2] read as int[]
                    // yields an int[] of length 2.
                    Object array = Array.newInstance(targetClass, result.size());
                    int i = 0;
                    for (Object obj : result) {
                        Array.set(array, i++, obj);
                    }
                    return array;
                }
                return result;
            case ',':
                if (expected) {
                    throw new JsonException("Unexpected character: " + (char)ch);
                }
                expected = true;
                continue;
            default:
                unread(ch);
                // Only the raw element class is passed on, so for List<List<String>> the inner
                // lists read their elements with Object as the target.
                result.add(readAny(targetClass));
                expected = false;
                break;
            }
        }
    }

    /*
     * Read a character from the input that is not whitespace.
     */
    private int nextChar() throws IOException {
        // Skips every character up to and including a space, i.e. control characters and blanks;
        // -1 is kept so callers see the end of input.
        int ch;
        do {
            ch = read();
        } while (ch <= ' ' && ch >= 0);
        return ch;
    }

    /*
     * Read a character.
     */
    private int read() throws IOException {
        // A pushed-back character is returned once and the flag cleared before the reader is used
        // again.
        if (pushedBack) {
            pushedBack = false;
            return pushedChar;
        }
        return reader.read();
    }

    /*
     * Push back a character.
     *
     * @param ch the character
     */
    private void unread(int ch) {
        pushedChar = ch;
        pushedBack = true;
    }

    /*
     * Read a quoted String from the input stream and converts its escape sequence.
     *
     * @param quote the quotation mark (" or ')
     * @return the string
     */
    private String readString(char quote) throws IOException {
        // Stops only at the mark that opened the string; the other kind of quote is kept
        // literally, so 'say "hi"' gives say "hi". A raw line break or the end of input inside the
        // string throws.
        StringBuilder sb = buffer;
        sb.setLength(0);
        int ch;
        while (true) {
            switch (ch = read()) {
            case '\n':
            case '\r':
            case -1:
                throw new JsonException("Quotation mark not cloesd.");
            case '\\':
                switch (ch = read()) {
                case 't':
                    sb.append('\t');
                    continue;
                case 'n':
                    sb.append('\n');
                    continue;
                case 'f':
                    sb.append('\f');
                    continue;
                case 'r':
                    sb.append('\r');
                    continue;
                case 'b':
                    sb.append('\b');
                    continue;
                case 'u':
                    StringBuilder unicode = new StringBuilder();
                    for (int i = 0; i < 4; i++) {
                        unicode.append((char)read());
                    }
                    sb.append((char)Integer.parseInt(unicode.toString(), 16));
                    continue;
                case '\\':
                case '/':
                case '"':
                case '\'':
                    sb.append((char)ch);
                    continue;
                default:
                    throw new JsonException("Illegal escape character:" + (char)ch);
                }
            }
            // Reached only by characters other than a backslash, line break or end of input, since
            // those cases continue or throw.
            if (ch == quote) {
                return sb.toString();
            }
            sb.append((char)ch);
        }
    }

    /*
     * Read until comma, ']', '}' or the end of the data.
     */
    private String readValue() throws IOException {
        // Collects characters up to a ',', ']' or '}', which is pushed back for the caller, or up
        // to the end of input; quotes and nesting are not tracked.
        StringBuilder sb = buffer;
        sb.setLength(0);
        int ch;
        while (true) {
            switch (ch = read()) {
            case ',':
            case ']':
            case '}':
                unread(ch);
                // pass through
            case -1:
                return sb.toString();
            default:
                sb.append((char)ch);
            }
        }
    }

    /*
     * Read a raw value including nested arrays and objects until a comma, ']' or '}' outside of them.
     */
    @SuppressWarnings("unchecked")
    private String readRawValue() throws IOException {
        // terminus holds the closer of the innermost open bracket and the stack keeps the outer
        // ones, so commas and closers inside nested data are copied. Only a top-level ',', ']' or
        // '}' ends the value, and it is pushed back for the caller. Example: for {"a":[1,2]}, the
        // ']' and '}' each pop a level, and the final ',' is left unread.
        StringBuilder sb = buffer;
        sb.setLength(0);
        Stack<Character> stack = new Stack<>();
        int ch;
        int terminus = -1;
        while (true) {
            switch (ch = read()) {
            // End of input is accepted only when no bracket is open.
            case -1:
                if (stack.size() == 0) {
                    return sb.toString();
                }
                throw new JsonException("Unexpected end of JSON data");
            case ',':
                if (stack.size() == 0) {
                    unread(ch);
                    return sb.toString();
                }
                sb.append((char)ch);
                break;
            case ']':
            case '}':
                if (stack.size() == 0) {
                    unread(ch);
                    return sb.toString();
                }
                // pass through
            default:
                if (ch == terminus) {
                    terminus = stack.pop();
                } else if (ch == '{') {
                    stack.push(new Character((char)terminus));
                    terminus = '}';
                } else if (ch == '[') {
                    stack.push(new Character((char)terminus));
                    terminus = ']';
                }
                sb.append((char)ch);
            }
        }
    }

    /*
     * Converts a string to an object.
     *
     * @param value the text to convert
     * @param targetType the expected class type.
     */
    private static Object convertString(String value, Type targetType) {
        // Quoted text for a char target gives its first character; other targets go through
        // parseValue in relaxed mode, so a type without a usable valueOf gets the string itself,
        // while "12" for Integer becomes 12 through Integer.valueOf.
        if (targetType == Character.class || targetType == char.class) {
            return Character.valueOf(value.charAt(0));
        }
        return TypeInfo.forType(targetType).parseValue(value, true);
    }

    /*
     * Converts a simple value to an object.
     *
     * @param value the text to convert
     */
    private static Object convertScalar(String value, Type targetType) {
        // null in any letter case yields null before any type check; primitive targets are parsed
        // directly, and boolean is true only for 'true' or '1' in any case, everything else false.
        if (value.equalsIgnoreCase("null")) {
            return null;
        }
        if (targetType == int.class) {
            return Integer.valueOf(value);
        }
        if (targetType == long.class) {
            return Long.valueOf(value);
        }
        if (targetType == double.class) {
            return Double.valueOf(value);
        }
        if (targetType == float.class) {
            return Float.valueOf(value);
        }
        if (targetType == short.class) {
            return Short.valueOf(value);
        }
        if (targetType == byte.class) {
            return Byte.valueOf(value);
        }
        if (targetType == boolean.class) {
            return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1");
        }
        if (targetType == Date.class) {
            // Dates are read as milliseconds since the epoch, e.g. 1000 is one second after it; a
            // non-numeric token yields null.
            try {
                Date date = new Date();
                date.setTime(Long.parseLong(value));
                return date;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // Other targets use strict parseValue: a type with a static valueOf(String), such as
        // Integer, converts, while a type without one throws.
        return TypeInfo.forType(targetType).parseValue(value, false);
    }

    /*
     * Creates an object of the specified type.
     *
     * @param targetType the expected class type.
     * @return an object
     */
    private static Object newInstance(Type targetType) {
        return TypeInfo.forType(targetType).create();
    }

    private boolean storeUnknown(Object obj, String field, String value) {
        // Unknown keys are kept per object instance; it refuses when no map was given or the
        // target is a bare Object, and a repeated key overwrites the earlier raw text.
        if (unknownFields == null || obj.getClass() == Object.class) {
            return false;
        }
        Map<String, String> unknown = unknownFields.get(obj);
        if (unknown == null) {
            unknown = new HashMap<>();
            unknownFields.put(obj, unknown);
        }
        unknown.put(field, value);
        return true;
    }
}
