/*
 * Lists every Markdown token kind, and each constant is also a token itself: getType returns the
 * constant and getReplaceText returns its Markdown marker, such as "**" for Bold.
 */
package com.inet.lib.markdown;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * The Type of the MarkDown Token
 */
@InternalApi
public enum MarkDownTokenType implements MarkDownToken {
    Text,
    Hyperlink,
    HyperlinkClose,
    Image,
    Italic("*"), ItalicClose, Bold("**"), BoldClose,
    Underline("__"), UnderlineClose,
    Strikethrough("~~"), StrikethroughClose,
    HardBreak("\n"), SoftBreak("\n"),
    Paragraph, ParagraphClose,
    Heading1("#"), Heading2("##"), Heading3("###"), Heading4("####"),
    Heading5("#####"), Heading6("######"),
    Heading1Close, Heading2Close, Heading3Close, Heading4Close,
    Heading5Close, Heading6Close,
    Code("`"), CodeClose, 
    PreCode("```"), PreCodeClose,
    IndentedBlock("    "), 
    Blockquote(">"), BlockquoteClose,
    BulletList("-"), BulletListClose,
    OrderedList, OrderedListClose,
    ListItem, ListItemClose,
    Extension1,
    Extension2,
    Extension3,
    ;

    @Nonnull
    private final String replaceText;

    /**
     * Constants without a marker get an empty replace text, so getReplaceText never returns null.
     */
    MarkDownTokenType() {
        this("");
    }

    MarkDownTokenType(@Nonnull String replaceText) {
        this.replaceText = replaceText;
    }

    @Nonnull
    @Override
    public MarkDownTokenType getType() {
        // Lets MarkDown2Html switch on getType() in the same way for bare constants and for token
        // objects that carry these types.
        return this;
    }

    @Nonnull
    @Override
    public String getReplaceText() {
        return replaceText;
    }

}
