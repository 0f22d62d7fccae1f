/*
 * Turns text into XML-safe text with one static method that keeps no state: each of seven
 * characters is replaced by its decimal character reference, and all other characters pass through
 * unchanged; the constants are string pieces for building markup.
 */
package com.inet.report.util;

/**
 * This class is able to encode xml data.
 *
 */
public class XMLWriter
{

    /**
     * Additional elements that can be used for formating.
     */
    public static final String XML_OPEN = "<",
                    XML_CLOSE = ">",
                    XML_END = "/",
                    XML_NL = "\n",
                    XML_WS = " ",
                    XML_DDOT = ":",
                    XML_DOT = ".",
                    XML_COMMA = ",",
                    XML_OPEN_COMMENT = "  <!-- ",
                    XML_CLOSE_COMMENT = " -->",
                    XML_OPEN_CDATA = "<![CDATA[",
                    XML_CLOSE_CDATA = "]]>",
                    XML_QUESTIONMARK = "?";

    /** Replaces all occurrences of XML characters with their entity references */
    public static String encodeXML( String aXPath )
    {
        // Null input returns null rather than an empty string, so callers must still handle null.
        if( aXPath == null )
        {
            return null;
        }
        // Input length is only the starting capacity: "a<b" grows to "a&#60;b", seven characters
        // from three.
        StringBuffer xLabel = new StringBuffer( aXPath.length() );
        for( int ii = 0; ii < aXPath.length(); ii++ )
        {
            char ch = aXPath.charAt( ii );
            switch( ch )
            {
                // Line breaks become references so they survive inside attribute values, where a
                // parser would otherwise normalize raw breaks to spaces.
                case '\n' :
                    xLabel.append( "&#10;" );
                    break;
                case '\r' :
                    xLabel.append( "&#13;" );
                    break;
                case '&' :
                    xLabel.append( "&#38;" );
                    break;
                case '"' :
                    xLabel.append( "&#34;" );
                    break;
                case '\'' :
                    xLabel.append( "&#39;" );
                    break;
                case '<' :
                    xLabel.append( "&#60;" );
                    break;
                case '>' :
                    xLabel.append( "&#62;" );
                    break;
                // Non-ASCII characters are copied as they are.
                default :
                    xLabel.append( aXPath.charAt( ii ) );
            }
        }
        return xLabel.toString();
    }
}
