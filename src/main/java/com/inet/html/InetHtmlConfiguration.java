package com.inet.html;

/**
 * How the kit treats the HTML it reads: a mail editor keeps empty blocks as empty lines, a browser drops them like a web
 * browser does.
 */
public class InetHtmlConfiguration {

    private static final InetHtmlConfiguration MAIL_EDITOR = new InetHtmlConfiguration( true, true );

    private static final InetHtmlConfiguration BROWSER = new InetHtmlConfiguration( false, false );

    private final boolean transformEmptyBlocks;

    private final boolean doAlwaysBreak;

    /**
     * Create a configuration.
     * @param transformEmptyBlocks whether an empty block gets a line end, so it shows as an empty line
     * @param doAlwaysBreak whether a br at the end of a block makes an empty line
     */
    private InetHtmlConfiguration( boolean transformEmptyBlocks, boolean doAlwaysBreak ) {
        this.transformEmptyBlocks = transformEmptyBlocks;
        this.doAlwaysBreak = doAlwaysBreak;
    }

    /**
     * The configuration of an editor: empty blocks and a br at the end of a block show as empty lines.
     * @return the configuration
     */
    public static InetHtmlConfiguration getMailEditorConfig() {
        return MAIL_EDITOR;
    }

    /**
     * The configuration of a browser: empty blocks and a br at the end of a block take no space.
     * @return the configuration
     */
    public static InetHtmlConfiguration getBrowserConfig() {
        return BROWSER;
    }

    /**
     * Whether an empty block gets a line end, so it shows as an empty line.
     * @return true for the editor
     */
    public boolean isTransformEmptyBlocks() {
        return transformEmptyBlocks;
    }

    /**
     * Whether a br at the end of a block makes an empty line.
     * @return true for the editor
     */
    public boolean isDoAlwaysBreak() {
        return doAlwaysBreak;
    }
}
