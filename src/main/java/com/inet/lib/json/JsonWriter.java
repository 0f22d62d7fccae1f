package com.inet.lib.json;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Transform a object to a string.
 */
public class JsonWriter {

    /**
     * Output
     */
    private final Appendable output;

    /**
     * 
     * @param output the output
     */
    JsonWriter(Appendable output) {
        this.output = output;
    }

    /**
     * Write a general object
     * 
     * @param value the object to write
     * @param valueType the declared type of the object
     * @throws IOException if an I/O error occurs
     */
    void writeValue(Object value, Type valueType) throws IOException {
        if (value == null) {
            output.append("null");
            return;
        }

        // Dates are written as epoch milliseconds, and only if the declared type is exactly Date.
        if (valueType == Date.class) {
            output.append(Long.toString(((Date)value).getTime()));
            return;
        }

        // The kind is chosen from the runtime class, while the declared type is passed on only for
        // element types.
        TypeInfo typeInfo = TypeInfo.forType(value.getClass());
        switch (typeInfo.getJsonKind()) {
            case 1: // plain value
                output.append(String.valueOf(value));
                return;
            case 2: // string
                writeString(value.toString());
                return;
            case 3: // collection
                writeCollection((Collection<?>)value, valueType);
                return;
            case 4: // map
                writeMap((Map<?, ?>)value, valueType);
                return;
            case 5: // array
                writeArray(value);
                return;
            case 6: // enum
                writeString(((Enum<?>)value).name());
                return;
            default:
                writeFields(value, typeInfo);
                return;
        }
    }

    /**
     * Write value as JSON that uses fields.
     *
     * @param value the value
     * @param typeInfo type information
     * @throws IOException if there was an error writing to the output
     */
    private void writeFields(Object value, TypeInfo typeInfo) throws IOException {
        boolean comma = true;
        output.append('{');
        while (typeInfo != null) {
            Field[] fields = typeInfo.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                try {
                    Field member = fields[i];
                    int mod = member.getModifiers();

                    // remove transients and statics
                    if ((mod & (Modifier.TRANSIENT | Modifier.STATIC)) > 0) {
                        continue;
                    }

                    // The comma flag spans superclass fields too, so no comma comes before the
                    // first written field.
                    if (comma) {
                        comma = false;
                    } else {
                        output.append(',');
                    }

                    String memberName = member.getName();
                    writeString(memberName);
                    char operator = ':';
                    output.append(operator);

                    // Fields of the class come first, then each superclass in turn up the chain.
                    Object obj = member.get(value);
                    Type memberType = member.getGenericType();
                    writeValue(obj, memberType);
                } catch (IllegalAccessException e) {
                    // An unreadable field is skipped after its name and colon are written, which
                    // leaves the object output incomplete.
                    e.printStackTrace();
                }
            }
            typeInfo = typeInfo.getSuperInfo();
        }
        output.append('}');
    }

    /**
     * Write an array as JSON output.
     *
     * @param value value of the array
     * @throws IOException if the output can't be written
     */
    private void writeArray(Object value) throws IOException {
        Class<?> componentType = value.getClass().getComponentType();
        boolean comma = true;
        int arrayLength = Array.getLength(value);

        char operator = '[';
        output.append(operator);
        for (int i = 0; i < arrayLength; i++) {
            if (comma) {
                comma = false;
            } else {
                output.append(',');
            }
            Object entry = Array.get(value, i);
            // Elements are written by their component type, so Date elements only become numbers
            // when the array's component type is Date.
            writeValue(entry, componentType);
        }
        output.append(']');
    }

    /**
     * Write a collection.
     *
     * @param list value collection
     * @param valueType the type of the collection or null
     * @throws IOException if there was an error writing to the output
     */
    private void writeCollection(Collection<?> list, Type valueType) throws IOException {
        boolean comma = true;
        Type type = Object.class;
        if (valueType instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType)valueType).getActualTypeArguments();
            // Only one type argument is read as the element type; otherwise elements are declared
            // Object.
            if (types.length == 1) {
                type = types[0];
            }
        }
        char operator = '[';
        output.append(operator);
        for (Object object : list) {
            if (comma) {
                comma = false;
            } else {
                output.append(',');
            }
            writeValue(object, type);
        }
        output.append(']');
    }

    /**
     * @param value value of the map
     * @param valueType the type of the map or null 
     * @throws IOException if there was an error writing to the output
     */
    private void writeMap(Map<?, ?> value, Type valueType) throws IOException {
        boolean comma = true;
        Type type = Object.class;
        if (valueType instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType)valueType).getActualTypeArguments();
            if (types.length == 2) {
                // The map value type is the second type argument; keys always become strings
                // through String.valueOf.
                type = types[1];
            }
        }
        output.append('{');
        for (Map.Entry<?, ?> entry : value.entrySet()) {
            if (comma) {
                comma = false;
            } else {
                output.append(',');
            }
            String memberName = String.valueOf(entry.getKey());
            writeString(memberName);
            output.append(':');
            Object entryValue = entry.getValue();
            writeValue(entryValue, type);
        }
        output.append('}');
    }

    /**
     * Write a quoted and escaped string into the buffer.
     * 
     * @param s the string to write
     * @throws IOException if the output can't be written
     */
    private void writeString(String s) throws IOException {
        output.append('\"');
        char c;
        for (int i = 0, len = s.length(); i < len; i++) {
            c = s.charAt(i);
            // Only quote, backslash and \b \n \t \f \r are escaped; other control chars are
            // written unchanged.
            switch (c) {
                case '\"':
                case '\\':
                    // Quote and backslash keep their own char after the added backslash.
                    output.append('\\');
                    break;
                case '\b':
                    c = 'b';
                    output.append('\\');
                    break;
                case '\n':
                    c = 'n';
                    output.append('\\');
                    break;
                case '\t':
                    c = 't';
                    output.append('\\');
                    break;
                case '\f':
                    c = 'f';
                    output.append('\\');
                    break;
                case '\r':
                    c = 'r';
                    output.append('\\');
                    break;
            }
            output.append(c);
        }
        output.append('\"');
    }
}
