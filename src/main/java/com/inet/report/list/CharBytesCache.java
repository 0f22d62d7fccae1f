/*
 * Caches the bytes of single chars encoded in one fixed charset, encoding a char on its first
 * request. Keys and values share slot indexes in two parallel arrays, and a slot is empty while
 * its value is null. Lookup and insert probe from key modulo the table length, stepping one slot
 * and wrapping.
 */
package com.inet.report.list;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Caches the encoded bytes of single chars in an open addressing hash table
 * with linear probing.
 */
public final class CharBytesCache implements Serializable {
    private char[] keys;

    private byte[][] values;

    private int size;

    private final String charsetName;

    public CharBytesCache(String charsetName) throws UnsupportedEncodingException {
        this.keys = new char[63];
        this.values = new byte[63][];
        this.charsetName = charsetName;
        // An unknown charset name makes this encoding throw, so construction fails rather than
        // later lookups.
        put(' ', " ".getBytes(charsetName));
    }

    public final byte[] getBytes(char key) {
        for (int i = key % this.keys.length, j = 0; j < this.keys.length; i = (i + 1) % this.keys.length, j++) {
            byte[] value = this.values[i];
            if (this.keys[i] == key)
                return value;
            // Reaching an empty slot means the char is absent; an encoding failure returns null
            // and caches nothing.
            if (value == null) {
                String s = new String(new char[] { key });
                try {
                    byte[] bytes = s.getBytes(this.charsetName);
                    put(key, bytes);
                    return bytes;
                } catch (Throwable e) {
                    return null;
                }
            }
        }
        return null;
    }

    private final void put(char key, byte[] value) {
        // With 63 slots the threshold is (int)(0.75 * 63) = 47 entries; rehashing first leaves
        // free slots for the probe below.
        if (this.size >= (int) (0.75F * this.keys.length))
            rehash();
        for (int i = key % this.keys.length, j = 0; j < this.keys.length; i = (i + 1) % this.keys.length, j++) {
            byte[] value2 = this.values[i];
            if (value2 == null) {
                this.keys[i] = key;
                this.values[i] = value;
                this.size++;
                return;
            }
        }
    }

    private final void rehash() {
        char[] oldKeys = this.keys;
        byte[][] oldValues = this.values;
        // Doubling and setting the low four bits gives 63 -> 127 -> 255.
        int newCapacity = this.keys.length * 2 | 0xf;
        this.size = 0;
        this.keys = new char[newCapacity];
        this.values = new byte[newCapacity][];
        for (int i = 0; i < oldKeys.length; i++) {
            char c = oldKeys[i];
            byte[] value2 = oldValues[i];
            if (value2 != null)
                put(c, value2);
        }
    }

    public final String getCharsetName() {
        return this.charsetName;
    }
}
