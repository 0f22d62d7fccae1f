/*
 * Renders a JNLP j2se resource element from a required version and optional initial and maximum
 * heap sizes, adding each heap attribute only when its value is non-null; the session suffix is
 * ignored.
 */
package com.inet.report.jnlp;

/**
 * Represents a j2se java version and maximum heap definition
 */
public class J2SEDescription implements JnlpResource {

    private final String version;

    private final String initialHeap;
    private final String maxHeap;

    /**
     * Creates a new instance.
     */
    public J2SEDescription(String version, String initialHeap, String maxHeap) {
        this.version = version;
        this.initialHeap = initialHeap;
        this.maxHeap = maxHeap;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String renderResourceTag(String sessionData) {
        // For example, version 1.7+ with initial heap 64m and a null maximum heap gives the
        // version and href attributes, then initial-heap-size="64m", then the closing />.
        String txt = "<j2se version=\"" + version + "\" href=\"http://java.sun.com/products/autodl/j2se\"";
        if (initialHeap != null) {
            txt = txt + " initial-heap-size=\"" + initialHeap + "\"";
        }
        if (maxHeap != null) {
            txt = txt + " max-heap-size=\"" + maxHeap + "\"";
        }
        txt = txt + "/>";
        return txt;
    }

}
