package com.inet.report.summary;

/**
 * A value series which returns the last value passed to it for every key.
 */
public class LastSummary extends ValueSeries {

    private Object value;

    @Override
    public void put(Object value, int key) {
        // The key is ignored: one value is held for all keys, and each put overwrites it.
        this.value = value;
    }

    @Override
    public Object get(int key) {
        return value;
    }

    @Override
    public void clear() {
        value = null;
    }
}
