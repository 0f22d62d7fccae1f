package com.inet.report.summary;

/**
 * A 'first' {@link Summary} - Returns the first value received, even if it
 * is null; all subsequent values are ignored.
 * <p>
 * This class is not synchronized.
 *
 */
public class FirstSummary extends Summary {

    private Object currentValue;
    private boolean set;

    /**
     * Create a new 'first' summary
     */
    public FirstSummary() {
        currentValue = null;
        set = false;
    }

    @Override
    void accumulate(Object val, Object arg1) {
        // The first call wins even if it passes null; reset re-arms it.
        if (!set) {
            currentValue = val;
            set = true;
        }
    }

    @Override
    Object getResult() {
        return currentValue;
    }

    @Override
    void reset() {
        currentValue = null;
        set = false;
    }

}
