package com.inet.report.parser;

import com.inet.report.ReportException;

import org.xml.sax.Attributes;

/**
 * This exception is thrown when during the parsing a fatal error occurs.
 *
 */
public class FatalParserException extends ReportException {

    /**
     * Kept so callers can report the tag that failed; the tag and attributes may be null.
     */
    private final String tag;

    private final Attributes attributes;

    /**
     * Constructor
     * @param tag the tag
     * @param atts the attributes
     * @param msg the message
     * @param errorId the error id
     */
    public FatalParserException(String tag, Attributes atts, String msg, int errorId) {
        // The message and error id go to ReportException unchanged.
        super(msg, errorId);
        this.tag = tag;
        attributes = atts;
    }

    /**
     * The tag at which the fatal parsing error occurred
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     *
     * @return the attributes of the tag
     */
    public Attributes getAtts() {
        return attributes;
    }

}
