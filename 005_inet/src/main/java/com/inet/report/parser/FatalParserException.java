package com.inet.report.parser;

import com.inet.annotations.PublicApi;
import com.inet.report.ReportException;

import org.xml.sax.Attributes;

/**
 * This Exception is used by {@link NodeParser}.
 */
@PublicApi
public class FatalParserException extends ReportException
{

    /**
     * Name of the element that was being parsed, or the root element type name when initialization
     * failed.
     */
    private final String tagName;

    /**
     * May be null, as when the parser rejects its arguments before any element is read.
     */
    private final Attributes attributes;

    /**
     * @param tag the tag of the node
     * @param atts the attributes of the node
     * @param msg the message
     * @param messageId the message id
     */
    public FatalParserException( String tag, Attributes atts, String msg, int messageId )
    {
         super( msg, messageId );
         this.tagName = tag;
         this.attributes = atts;
    }

    /**
     * @return the tag of the node
     */
    public String getTag()
    {
        return tagName;
    }

    /**
     * @return the attributes of the node
     */
    public Attributes getAtts()
    {
        return attributes;
    }
}
