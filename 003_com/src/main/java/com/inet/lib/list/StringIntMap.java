/*
 * Maps strings to int values and reports an absent key as a configurable missing value instead of
 * null. Because put refuses that value, a get or remove that returns it always means the key had
 * no entry.
 */
package com.inet.lib.list;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class StringIntMap implements Serializable {

    private Map map = new HashMap();

    private final int missingValue;

    private static final long serialVersionUID = -4536849052717251741L;

    /**
     * Konstruktor, -1 gilt als NULL-Wert
     */
    public StringIntMap()
    {
        this(-1);
    }

    public StringIntMap(int missingValue)
    {
        this.missingValue = missingValue;
    }

    public final int put(String key, int value)
    {
        // A stored missing value could not be told apart from an absent key on get, so it is
        // rejected here.
        if(value == missingValue)
            throw new IllegalArgumentException(missingValue + " is defined as NULL value");
        // HashMap.put returns the previous Integer, so the result is the replaced value, or
        // missingValue when the key was new.
        Integer oldValue = (Integer)map.put((Object)key, new Integer(value));
        if(oldValue != null)
            return oldValue.intValue();
        return missingValue;
    }

    public final void putAll(StringIntMap m)
    {
        // Entries are copied straight from the other map's store, without the check that put
        // applies.
        map.putAll(m.map);
    }

    public final int get(String key)
    {
        Integer integer = (Integer)map.get((Object)key);
        if(integer == null)
            return missingValue;
        return integer.intValue();
    }

    /**
     * Liste der Schlüsselnamen in alphabetischer Sortierung
     */
    public final String[] keyArray()
    {
        String[] sarray = (String[])map.keySet().toArray(new String[0]);
        // Sorted by the natural String order, which is case-sensitive: "B" comes before "a".
        Arrays.sort(sarray);
        return sarray;
    }

    public final int remove(String key)
    {
        Integer integer = (Integer)map.remove((Object)key);
        if(integer == null)
            return missingValue;
        return integer.intValue();
    }

}
