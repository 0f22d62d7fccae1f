package com.inet.search.utils;

import com.inet.shared.search.PositiveIntRange;

/**
 * Holder for shortened lines and its highlighting information
 */
public class ShortenedLineHolder {

    /**
     * The line already carries any ellipsis added during shortening.
     */
    private String line;

    /**
     * Null when the line needed no shortening; otherwise in umlaut-expanded coordinates, not in
     * those of the line.
     */
    private PositiveIntRange occurrenceRange;

    /**
     * Creates a holder for the shortened line and its highlight info
     *
     * @param shortenedLine The result of the shortening
     * @param occurrenceIndexes The highlight info
     */
    public ShortenedLineHolder(String shortenedLine, PositiveIntRange occurrenceIndexes) {
        this.line = shortenedLine;
        this.occurrenceRange = occurrenceIndexes;
    }

    /**
     * Returns the shortened line
     *
     * @return the shortened line
     */
    public String getLine() {
        return line;
    }

    /**
     * Returns the highlight info of the shortened line
     *
     * @return the highlight info of the shortened line
     */
    public PositiveIntRange getOccurrenceIndexes() {
        return occurrenceRange;
    }
}
