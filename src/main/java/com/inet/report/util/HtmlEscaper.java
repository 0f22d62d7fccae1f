package com.inet.report.util;

/**
 * Utility class for html escapes.
 *
 */
public class HtmlEscaper
{
    /**
     * Escape a string to be ready for html code generation.
     * @param str the string
     * @return the string with all special characters replaced, or <code>null</code> if <code>str</code> is null
     */
    public static String escapeHtml( String str )
    {
        if( str == null )
        {
            return null;
        }

        // Numeric entities are used for all replaced characters. CR and LF are escaped as well, so
        // line breaks survive inside attribute values.
        StringBuffer result = new StringBuffer( str.length() );
        for( int i = 0; i < str.length(); i++ )
        {
            switch( str.charAt( i ) )
            {
                case '>':
                    result.append( "&#62;" );
                    break;
                case '<':
                    result.append( "&#60;" );
                    break;
                case '&':
                    result.append( "&#38;" );
                    break;
                case '\"':
                    result.append( "&#34;" );
                    break;
                case '\'':
                    result.append( "&#39;" );
                    break;
                case '\r':
                    result.append( "&#13;" );
                    break;
                case '\n':
                    result.append( "&#10;" );
                    break;
                default:
                    result.append( str.charAt( i ) );
            }
        }

        return result.toString();
    }
}
