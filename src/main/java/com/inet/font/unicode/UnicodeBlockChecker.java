package com.inet.font.unicode;

/**
 * This interface provides information about available {@link UnicodeCharBlock}.
 * These information can be based on different heuristics.
 */
public interface UnicodeBlockChecker {

    /**
     * Checks whether this UnicodeBlockChecker supports the given {@link UnicodeCharBlock}.
     * @param unicodeCharBlock to be tested whether they are contained/supported or not
     * @return {@code true} if the {@link UnicodeCharBlock} is supported, otherwise {@code false}
     */
    public boolean contains(UnicodeCharBlock unicodeCharBlock);

    /**
     * Checks if there is/are {@link UnicodeCharBlock}s which correspond to code points that require surrogate pairs
     * (so the code point is represented by 2 characters).
     * @return {@code true} if there are code points, which are represented by 2 characters, otherwise {@code false}
     */
    public boolean hasSupplementaryCodePoints();
}
