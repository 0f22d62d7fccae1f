/*
 * Renders one jar element from the constructor's href, main flag and download mode; lazyDownload
 * chooses lazy, otherwise eager, and the suffix argument is not used.
 */
package com.inet.report.jnlp;

/**
 * Represents a 'jar' jnlp tag.
 *
 */
public class JarResource implements JnlpResource
{
    private final String href;
    private final boolean main;
    private final boolean lazyDownload;

    public JarResource( String href, boolean main, boolean lazyDownload)
    {
        this.href = href;
        this.main = main;
        this.lazyDownload = lazyDownload;
    }

    @Override
    public String toJnlpXml( String suffix )
    {
        return "<jar href=\"" + href + "\" main=\"" + String.valueOf(main) + "\" download=\"" + (lazyDownload ? "lazy" : "eager") + "\"/>";
    }
}
