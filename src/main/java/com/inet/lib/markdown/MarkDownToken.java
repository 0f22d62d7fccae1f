package com.inet.lib.markdown;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A Token for MarkDown
 */
@InternalApi
public interface MarkDownToken {

    /**
     * Get the type
     * @return the type
     */
    @Nonnull
    MarkDownTokenType getType();

    /**
     * Get the replaced text of this token. E.g. {@code *} for italic.
     * @return the text to find and replace.
     */
    @Nonnull
    String getReplaceText();

}
