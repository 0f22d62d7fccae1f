package com.inet.report.jnlp;

/**
 * A element resource for a jnlp file like &lt;jar&gt;
 */
public interface JnlpResource {

    /**
     * Return a xml tag.
     *
     * @param sessionData to be set if there is a session
     * @return a xml tag
     */
    public abstract String renderResourceTag(String sessionData);

}
