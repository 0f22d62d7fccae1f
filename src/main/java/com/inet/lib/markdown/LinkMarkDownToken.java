package com.inet.lib.markdown;

import javax.annotation.Nonnull;

/**
 * MarkDown Token for Link and Image tokens.
 */
public class LinkMarkDownToken implements MarkDownToken {

    /**
     * The same token class serves both Hyperlink and Image; type tells them apart.
     */
    private MarkDownTokenType type;
    private String            hyperlink;
    private String            alt;
    private String            title;

    /**
     * @param type      the token type
     * @param hyperlink the hyperlink to use
     * @param alt       the alternative text
     * @param title     the title
     */
    public LinkMarkDownToken( MarkDownTokenType type, String hyperlink, String alt, String title) {
        this.type = type;
        this.hyperlink = hyperlink;
        this.alt = alt;
        this.title = title;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public MarkDownTokenType getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getReplaceText() {
        // Link syntax for hyperlinks, image syntax otherwise.
        if( type == MarkDownTokenType.Hyperlink ) {
            return "[" + alt + "](" + hyperlink + ")";
        }
        return "![" + alt + "](" + hyperlink + ")";
    }

    /**
     * The alternative text
     * @return the alternative text
     */
    public String getAlt() {
        return alt;
    }

    /**
     * The title
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The converter reads the link target through toString, so this must return the hyperlink.
        return hyperlink;
    }
}
