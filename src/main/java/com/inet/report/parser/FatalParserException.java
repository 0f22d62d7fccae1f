package com.inet.report.parser;

import com.inet.annotations.PublicApi;
import com.inet.report.ReportException;

import org.xml.sax.Attributes;

/**
 * Special kind of exception for error that occur reading the report file.<br/>
 *
 */
@PublicApi
public class FatalParserException extends ReportException
{
    /**
     * The tag name where parsing failed, as passed by the caller.
     */
    private final String tag;
    /**
     * SAX parsers may reuse the Attributes object once startElement returns, so values read after
     * that point may belong to another element.
     */
    private final Attributes atts;

    /**
     * Creates a new exception.
     *
     * @param tag the XML tag where the exception occurred
     * @param atts the attributes of the XML tag where the exception occurred
     * @param msg the message
     * @param id the id of the message
     */
    public FatalParserException( String tag, Attributes atts, String msg, int id )
    {
        // Message and id go to ReportException; tag and attributes are kept only for the getters.
        super( msg, id );
        this.tag = tag;
        this.atts = atts;
    }

    /**
     * @return the XML tag where the exception occurred.
     */
    public String getTag()
    {
        return tag;
    }

    /**
     * @return the attributes of the XML tag where the exception occurred.
     */
    public Attributes getAtts()
    {
        return atts;
    }

}
