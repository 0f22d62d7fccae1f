package com.inet.report.summary;

/**
 * A summary which returns the first value passed to {@link #add(Object, Object)}
 * since the last {@link #reset()}.
 */
public class FirstSummary extends Summary {

    private Object first = null;
    /**
     * The flag, not a null check, marks the first add, so a null first value is kept and not
     * replaced by later ones.
     */
    private boolean nextIsFirst = false;

    /**
     * Creates a new "First" summary.
     */
    public FirstSummary() {
    }

    /* (non-Javadoc)
     * @see com.inet.report.summary.Summary#add(java.lang.Object, java.lang.Object)
     */
    @Override
    void add(Object o, Object w) {
        if (!nextIsFirst) {
            first = o;
            nextIsFirst = true;
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.summary.Summary#reset()
     */
    @Override
    void reset() {
        first = null;
        nextIsFirst = false;
    }

    /* (non-Javadoc)
     * @see com.inet.report.summary.Summary#result()
     */
    @Override
    Object result() {
        return first;
    }
}
