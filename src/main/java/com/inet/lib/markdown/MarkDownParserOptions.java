package com.inet.lib.markdown;

/**
 * Attributes to configure the MarkDown Parsing
 */
public class MarkDownParserOptions {

    private MarkDownExtension extension;

    /**
     * This is false unless it is enabled through setEmptyLine.
     */
    private boolean emptyLine;

    /**
     * Set extension for markdown
     * @param extension the extension
     */
    public void setExtension(MarkDownExtension extension) {
        this.extension = extension;
    }

    /**
     * Return the extension to use.
     * @return the extension instance or null.
     */
    public MarkDownExtension getExtension() {
        return extension;
    }

    /**
     * Tolerate an empty line after a block quote
     * @param enable true, if an empty line is allowed
     */
    public void setEmptyLine(boolean enable) {
        this.emptyLine = enable;
    }

    /**
     * Check if an empty line after a block quote was enabled.
     * @return true if enabled
     */
    public boolean isEmptyLine() {
        return emptyLine;
    }
}
