package com.inet.report.jnlp;

import com.inet.report.util.ServerUtils;

/**
 * A system property for the started application, rendered as &lt;property&gt; element in the resources section.
 */
public class Property implements JnlpResource {

    private final String name;

    private final String value;

    /**
     * Creates a new instance.
     *
     * @param name the name of the system property
     * @param value the value of the system property
     */
    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String renderResourceTag(String sessionData) {
        return "<property name=\"" + ServerUtils.encodeHTML( name ) + "\" value=\"" + ServerUtils.encodeHTML( value ) + "\"/>";
    }
}
