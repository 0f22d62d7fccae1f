package com.inet.lib.markdown;

import javax.annotation.Nonnull;

/**
 * A simple Text
 */
public class TextMarkDownToken implements MarkDownToken {

    /**
     * The text is a free string, not a fixed marker. For PreCode it holds the fence language.
     */
    private final String text;
    private final MarkDownTokenType type;

    /**
     * A simple text
     *
     * @param text the text
     */
    public TextMarkDownToken(@Nonnull String text) {
        this(text, MarkDownTokenType.Text);
    }

    /**
     * A text with the given type
     *
     * @param text the text
     * @param type the type
     */
    public TextMarkDownToken(@Nonnull String text, @Nonnull MarkDownTokenType type) {
        this.text = text;
        this.type = type;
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
        return text;
    }

    @Override
    public String toString() {
        // The converter writes Text tokens, and reads the PreCode language, through toString, so
        // this must return the raw text.
        return text;
    }
}
