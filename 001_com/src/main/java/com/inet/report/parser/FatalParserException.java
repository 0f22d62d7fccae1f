package com.inet.report.parser;

import com.inet.report.ReportException;

import org.xml.sax.Attributes;

/**
 * A FatalParserException is thrown if the XML is invalid or a tag is misplaced and will created a user reported error
 *
 */
public class FatalParserException extends ReportException {

    /**
     * Both the tag and the attributes may be null, for example when parser initialization fails.
     */
    private final String tag;

    private final Attributes atts;

    /**
     * constructor.
     * 
     * @param mesg the error message.
     */
    public FatalParserException( String tag, Attributes atts, String mesg, int id ) {
        super( mesg, id );
        this.tag = tag;
        this.atts = atts;
    }

    /**
     * @return The xml tag name for this exception
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return The xml attributes for this exception
     */
    public Attributes getAtts() {
        return atts;
    }
}
