package com.inet.report.list;

import com.inet.lib.list.CharCharMap;

/**
 * This class holds a Map of Letter-Indices. To get/set values you should use
 * the characters of a String.
 */
public class CharIndex {
    private CharCharMap map = new CharCharMap();

    public void put(int idx, int value) {
        // Both values are cast to char and keep only their low 16 bits. For example, 65601 is
        // stored as 65.
        map.put( (char)idx, (char)value );
    }

    public char get(char letter) {
        return map.get( letter );
    }

    public char get(int i) {
        return map.get( (char)i );
    }

}
