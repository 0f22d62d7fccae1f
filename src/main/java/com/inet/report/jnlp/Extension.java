package com.inet.report.jnlp;

/**
 * Resource for jnlp extensions
 */
public class Extension implements JnlpResource {

    private final String name;

    /**
     * Creates a new instance.
     */
    public Extension(String name) {
        this.name = name;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String renderResourceTag(String sessionData) {
        return "<extension name=\"" + name + "\" href=\"" + name + ".jnlp" + sessionData + "\"/>";
    }

}
