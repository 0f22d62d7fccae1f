/*
 * Renders a JNLP jar element whose main and download attributes come from two flags; the
 * one-argument constructor yields a non-main jar that is downloaded lazily.
 */
package com.inet.report.jnlp;

/**
 * Resource for jars
 */
public class JarResource implements JnlpResource {

    private final String href;
    private final boolean isMain;
    private final boolean lazyDownload;

    /**
     * Creates a new lazy instance.
     */
    public JarResource(String href) {
        this(href, false, true);
    }

    /**
     * Creates a new instance.
     */
    public JarResource(String href, boolean isMain, boolean lazyDownload) {
        this.href = href;
        this.isMain = isMain;
        this.lazyDownload = lazyDownload;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String renderResourceTag(String sessionData) {
        // A true lazy flag writes download="lazy" and false writes "eager"; unlike the extension
        // resource, the session suffix is not appended to the href here.
        return "<jar href=\"" + href + "\" main=\"" + String.valueOf(isMain) + "\" download=\""
            + (lazyDownload ? "lazy" : "eager") + "\"/>";
    }

}
