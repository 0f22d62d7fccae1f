/*
 * Serializes Java values and object graphs into a compact binary token stream: a four-byte header,
 * then each value written by writeValue, each starting with a one-byte token. writeValue picks a
 * path from the ClassWrapper type code and hands off to helpers for strings, numbers, raw bytes,
 * arrays, collections, maps and reflected objects. Those helpers call writeValue again for nested
 * elements. Integers and lengths share one variable-length encoding built by writeNumberDigits.
 * The keys table is shared by all objects written through one instance, so a reader must decode
 * the stream from the start and in order.
 */
package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writer for the BON (Binary Object Notation) format.
 */
class BonWriter {

    /**
     * Fixed single-byte tokens all lie between 0b100001 and 0b101110, below the lowest small-value
     * prefix 0x40, so a token byte never falls inside a small-string range.
     */
    static final int TOKEN_NULL = 0b100001;

    static final int TOKEN_FALSE = 0b100010;

    static final int TOKEN_TRUE = 0b100011;

    static final int TOKEN_POS_INT = 0b100100;

    static final int TOKEN_NEG_INT = 0b100101;

    static final int TOKEN_FLOAT = 0b100110;

    static final byte TOKEN_DOUBLE = 0b100111;

    static final int TOKEN_START_ARRAY = 0b101000;

    static final int TOKEN_START_OBJECT = 0b101001;

    static final int TOKEN_START_MAP = 0b101010;

    static final int TOKEN_END = 0b101011;

    static final int TOKEN_STRING = 0b101100;

    static final int TOKEN_BYTES = 0b101101;

    static final int TOKEN_ARRAY_LENGTH = 0b101110;

    /**
     * Small forms pack a value from 0 to 31 into the low five bits of the token: strings use 0x40
     * to 0x5F, positive ints 0x80 to 0x9F, negative ints 0xA0 to 0xBF.
     */
    static final int TOKEN_SMALL_STRING_PREFIX = 0b100_0000;
    static final int TOKEN_SMALL_POS_INT_PREFIX = 0b1000_0000;
    static final int TOKEN_SMALL_NEG_INT_PREFIX = 0b1010_0000;

    private final OutputStream out;

    /**
     * Maps each field name already emitted to its first-seen index, so that repeated names in
     * later objects are written as a short number instead of the full string.
     */
    private final HashMap<String, Integer> keys = new HashMap<>();

    /**
     * The header is written as soon as the writer is built, so the stream starts with the bytes
     * 'B','O','N',0 before any value.
     */
    BonWriter(@Nonnull OutputStream out) throws IOException {
        this.out = out;
        out.write('B');
        out.write('O');
        out.write('N');
        out.write(0);
    }

    void writeValue(@Nullable Object value) throws IOException {
        if (value == null) {
            out.write(TOKEN_NULL);
        } else {
            ClassWrapper wrapper = ClassWrapper.getWrapper(value.getClass(), null);
            int type = wrapper.getJsonType();
            switch (type) {
                // Collection
                case 3:
                    writeCollection((Collection<?>)value);
                    break;
                // Map
                case 4:
                    writeMap((Map<?, ?>)value);
                    break;
                // Array
                case 5:
                    writeArray(value);
                    break;
                // Object
                case 7:
                    writeObject(value, wrapper);
                    break;
                // Date
                case 8:
                    // A Date is stored only as its millisecond time number, so a reader sees a
                    // plain number here.
                    writeNumber(((Date)value).getTime());
                    break;
                // String
                case 2:
                    writeString(value.toString());
                    break;
                // Boolean
                case 9:
                    out.write(((Boolean)value).booleanValue() ? TOKEN_TRUE : TOKEN_FALSE);
                    break;
                // Float
                case 14:
                    writeNumber(((Float)value).floatValue());
                    break;
                // Double
                case 15:
                    writeNumber(((Double)value).doubleValue());
                    break;
                case 16:
                    // Java picks the long overload for a char argument, so a character is stored
                    // as its numeric code.
                    writeNumber(((Character)value).charValue());
                    break;
                // Long
                case 10:
                case 11:
                case 12:
                case 13:
                    // Every type code from 10 to 13 is widened to long and shares the integer
                    // encoding.
                    writeNumber(((Number)value).longValue());
                    break;
                case 17:
                    writeBytes((byte[])value);
                    break;
                // Enum
                case 6:
                    // write as String
                    writeString(((Enum<?>)value).name());
                    break;
                default:
                    throw new JsonException("Unknown json type: " + type);

            }
        }
    }

    /**
     * The length written is the count of UTF-16 chars, not of encoded bytes, so "é" gets length 1
     * even though its UTF-8 form takes two bytes. For example, "abc" is written as 0x43 followed
     * by its bytes, and a 40-char string as TOKEN_STRING, then 0xA8, then its bytes.
     */
    private void writeString(@Nonnull String value) throws IOException {
        int length = value.length();
        if (length <= 31) {
            out.write(TOKEN_SMALL_STRING_PREFIX + length);
        } else {
            out.write(TOKEN_STRING);
            writeNumberDigits(length);
        }
        UTF8StreamWriter writer = new UTF8StreamWriter(out);
        writer.write(value);
        writer.flushSurrogate();
    }

    /**
     * Written as token, then length digits, then the raw bytes, with no per-byte tokens.
     */
    private void writeBytes(byte @Nonnull [] value) throws IOException {
        out.write(TOKEN_BYTES);
        writeNumberDigits(value.length);
        out.write(value);
    }

    /**
     * Primitive arrays must be cast to their exact array type, so the component's type code picks
     * the matching overload. Every other array takes the Object[] path after the switch.
     */
    private void writeArray(@Nonnull Object value) throws IOException {
        Class<?> arrayClass = value.getClass();
        Class<?> compontentType = arrayClass.getComponentType();
        if (compontentType != null) {
            if (compontentType.isPrimitive()) {
                ClassWrapper wrapper = ClassWrapper.getWrapper(compontentType, null);
                switch (wrapper.getJsonType()) {
                    // Float
                    case 14:
                        writeArrayImpl((float[])value);
                        return;
                    // Double
                    case 15:
                        writeArrayImpl((double[])value);
                        return;
                    // Short
                    case 11:
                        writeArrayImpl((short[])value);
                        return;
                    // Integer
                    case 12:
                        writeArrayImpl((int[])value);
                        return;
                    // Long
                    case 13:
                        writeArrayImpl((long[])value);
                        return;
                    // Boolean
                    case 9:
                        writeArrayImpl((boolean[])value);
                        return;
                    case 16:
                        writeArrayImpl((char[])value);
                        return;
                    default:
                        break;
                }
            }
        }
        writeArrayImpl((Object[])value);
    }

    /**
     * Arrays carry their element count up front and have no TOKEN_END, unlike maps and objects.
     */
    private void writeArrayImpl(boolean @Nonnull [] value) throws IOException {
        out.write(TOKEN_ARRAY_LENGTH);
        int length = value.length;
        writeNumberDigits(length);
        for (int i = 0; i < length; i++) {
            out.write(value[i] ? TOKEN_TRUE : TOKEN_FALSE);
        }
    }

    private void writeArrayImpl(short @Nonnull [] value) throws IOException {
        out.write(TOKEN_ARRAY_LENGTH);
        int length = value.length;
        writeNumberDigits(length);
        for( int i=0; i<length; i++) {
            writeNumber(value[i]);
        }
    }

    private void writeArrayImpl(int @Nonnull [] value) throws IOException {
        out.write(TOKEN_ARRAY_LENGTH);
        int length = value.length;
        writeNumberDigits(length);
        for( int i=0; i<length; i++) {
            writeNumber(value[i]);
        }
    }

    private void writeArrayImpl(long @Nonnull [] value) throws IOException {
        out.write(TOKEN_ARRAY_LENGTH);
        int length = value.length;
        writeNumberDigits(length);
        for( int i=0; i<length; i++) {
            writeNumber(value[i]);
        }
    }

    private void writeArrayImpl(float @Nonnull [] value) throws IOException {
        out.write(TOKEN_ARRAY_LENGTH);
        int length = value.length;
        writeNumberDigits(length);
        for( int i=0; i<length; i++) {
            writeNumber(value[i]);
        }
    }

    private void writeArrayImpl(double @Nonnull [] value) throws IOException {
        out.write(TOKEN_ARRAY_LENGTH);
        int length = value.length;
        writeNumberDigits(length);
        for( int i=0; i<length; i++) {
            writeNumber(value[i]);
        }
    }

    private void writeArrayImpl(char @Nonnull [] value) throws IOException {
        out.write(TOKEN_ARRAY_LENGTH);
        int length = value.length;
        writeNumberDigits(length);
        for( int i=0; i<length; i++) {
            // Each char is boxed and sent through writeValue, which stores it as its numeric code.
            writeValue(value[i]);
        }
    }

    private void writeArrayImpl(Object @Nonnull [] value) throws IOException {
        out.write(TOKEN_ARRAY_LENGTH);
        int length = value.length;
        writeNumberDigits(length);
        for( int i=0; i<length; i++) {
            writeValue(value[i]);
        }
    }

    /**
     * The size is written before the iteration, so if the number of items actually iterated
     * differs, the stream would already describe the wrong count. In that case the method throws
     * instead of returning.
     */
    private void writeCollection(@Nonnull Collection<?> value) throws IOException {
        out.write(TOKEN_ARRAY_LENGTH);
        int length = value.size();
        int count=0;
        writeNumberDigits(length);
        for (Object item : value) {
            writeValue(item);
            count++;
        }
        if (length != count) {
            throw new JsonException(
                "Size of collection has changed on serializing from " + length + " to " + count + " of " +
                    value.getClass().getName());
        }
    }

    /**
     * A map has no count, so TOKEN_END closes it. Keys go through writeValue, so a key of any
     * supported type is allowed.
     */
    private void writeMap(Map<?, ?> map) throws IOException {
        out.write(TOKEN_START_MAP);
        for (Map.Entry<?, ?> entrySet : map.entrySet()) {
            Object key = entrySet.getKey();
            writeValue(key);

            writeValue(entrySet.getValue());
        }
        out.write(TOKEN_END);
    }

    /**
     * Fields come from the wrapper's list, and a null field is left out only when that field is
     * marked to exclude nulls. The first time a name such as "id" appears, it is written as a
     * string and stored with index keys.size(), for example 0. Later objects then write 0x80 for
     * it.
     */
    private void writeObject(@Nonnull Object value, @Nonnull ClassWrapper wrapper) throws IOException {
        out.write(TOKEN_START_OBJECT);

        DeclaredField[] allFields = wrapper.getDeclaredFields();
        for (int i = 0; i < allFields.length; i++) {
            try {
                DeclaredField field = allFields[i];
                Field f = field.getField();
                Object element = f.get(value);
                if (element != null || !field.isExcludeNull()) {
                    String name = field.getName();
                    Integer keyNr = keys.get(name);
                    if (keyNr == null) {
                        writeString(name);
                        keys.put(name, keys.size());
                    } else {
                        writeNumber(keyNr);
                    }
                    writeValue(element);
                }
            } catch (IllegalAccessException ex) {
                // The stack trace is printed and that field is skipped, while the other fields are
                // still written.
                ex.printStackTrace();
            } catch (StackOverflowError error) {
                JsonException jsonEx = new JsonException(String.valueOf(value));
                jsonEx.setStackTrace(new StackTraceElement[0]);
                error.addSuppressed(jsonEx);
                // An empty suppressed list right after addSuppressed shows that suppression is
                // disabled on this error instance.
                if (error.getSuppressed().length == 0) {
                    // suppression is disabled on this error, rethrow a new one carrying the object info
                    StackOverflowError realOverflow = new StackOverflowError(error.getMessage());
                    realOverflow.addSuppressed(jsonEx);
                    if( realOverflow.getSuppressed().length > 0 ) {
                        realOverflow.setStackTrace(error.getStackTrace());
                        throw realOverflow;
                    }
                }
                throw error;
            }
        }
        out.write(TOKEN_END);
    }

    private void writeNumber(float value) throws IOException {
        int intValue = (int) value;
        // Whole values in the range -2^21 up to just below 2^21 take the integer path, so 3.0f
        // becomes the single byte 0x83. A value like 0.5f gets TOKEN_FLOAT and its four IEEE
        // bytes, highest first.
        if (intValue == value && intValue < 1<<21 && intValue >= -(1<<21)) {
            writeNumber(intValue);
        } else {
            int b = Float.floatToIntBits(value);
            // no small float: too large
            out.write(TOKEN_FLOAT);
            // OutputStream.write keeps only the low eight bits, so the shifts alone are enough and
            // no mask is needed.
            out.write(b >> 24);
            out.write(b >> 16);
            out.write(b >> 8);
            out.write(b);
        }
    }

    private void writeNumber(double value) throws IOException {
        long longValue = (long) value;
        // This uses the same integer test as the float overload. NaN casts to 0 but is not equal
        // to 0, so it goes to the bit-pattern branch.
        if (longValue == value && longValue < 1<<21 && longValue >= -(1<<21)) {
            writeNumber(longValue);
        } else {
            long b = Double.doubleToLongBits(value);
            // no small float: too large
            out.write(TOKEN_DOUBLE);
            out.write((int) (b >> 56));
            out.write((int) (b >> 48));
            out.write((int) (b >> 40));
            out.write((int) (b >> 32));
            out.write((int) (b >> 24));
            out.write((int) (b >> 16));
            out.write((int) (b >> 8));
            out.write((int) b);
        }
    }

    /**
     * For example, 5 becomes 0x85. The value 100 becomes TOKEN_POS_INT followed by the digits
     * 0xE4.
     */
    private void writeNumber(long value) throws IOException {
        if (value >= 0) {
            // positive numbers
            // values 0x00 to 0x1f (0-31)
            if (value <= 0x1f) {
                out.write((int) (TOKEN_SMALL_POS_INT_PREFIX + value));
                return;
            }
            out.write(TOKEN_POS_INT);
        } else {
            // negative numbers
            // values 0x00 to 0x1f (0-31)
            value = value ^ 0xFFFFFFFFFFFFFFFFL;
            if (value <= 0x1f) {
                out.write((int) (TOKEN_SMALL_NEG_INT_PREFIX + value));
                return;
            }
            out.write(TOKEN_NEG_INT);
        }
        writeNumberDigits(value);
    }

    /**
     * Splits the value into 7-bit groups, highest first. Leading groups keep the top bit clear,
     * and only the last group sets it to mark the end. For example, 300 is written as 0x02 0xAC,
     * and 0 as 0x80 alone.
     */
    private void writeNumberDigits(long value) throws IOException {
        writeNumberDigitRecursivly(value >>> 7);
        out.write((byte) (0b10000000 + (value & 0b1111111)));
    }

    /**
     * Recursing before writing puts higher groups first. Leading zero groups stop the recursion,
     * so no padding bytes appear.
     */
    private void writeNumberDigitRecursivly(long value) throws IOException {
        if (value == 0) {
            return;
        }
        writeNumberDigitRecursivly(value >>> 7);
        out.write((byte) (value & 0b1111111));
    }
}
