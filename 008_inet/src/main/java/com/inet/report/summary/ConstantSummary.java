package com.inet.report.summary;

/**
 * A summary which returns always the same value.
 */
public class ConstantSummary extends Summary {

    /**
     * Boxed once so every result call returns the same Double instance.
     */
    private final Double value;

    /**
     * Create a summary
     * @param value the value to return
     */
    public ConstantSummary(int value) {
        this.value = new Double(value);
    }

    /* (non-Javadoc)
     * @see com.inet.report.summary.Summary#add(java.lang.Object, java.lang.Object)
     */
    @Override
    void add(Object object, Object weight) {
        // unused
    }

    
    /* (non-Javadoc)
     * @see com.inet.report.summary.Summary#reset()
     */
    @Override
    void reset() {
        // unused
    }

    /* (non-Javadoc)
     * @see com.inet.report.summary.Summary#result()
     */
    @Override
    Object result() {
        return value;
    }
}
