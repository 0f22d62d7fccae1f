/*
 * Replaces quotes, ampersand, apostrophe, angle brackets, line feed and carriage return with
 * decimal numeric character references, copying every other character unchanged; null input
 * returns null.
 */
package com.inet.report.util;

/**
 * Escapes text for use in XML.
 */
public class XmlEscaper
{

    /**
     * Escapes an XML String properly.
     *
     * @param value
     *            the text to escape
     * @return the escaped text
     */
    public static String escapeXml(final String value)
    {
        if (value == null)
        {
            return null;
        }
        // Starting capacity is the input length; the buffer grows as references expand, e.g. "a<b"
        // becomes "a&#60;b", seven characters.
        StringBuffer buff = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            switch (value.charAt(i))
            {
                case '"':
                    buff.append("&#34;");
                    break; // "
                case '&':
                    buff.append("&#38;");
                    break; // &
                case '\'':
                    buff.append("&#39;");
                    break; // '
                case '<':
                    buff.append("&#60;");
                    break; // <
                case '>':
                    buff.append("&#62;");
                    break; // >
                // Line breaks are encoded too, so they survive inside attribute values, where an
                // XML parser would otherwise turn them into spaces.
                case '\n':
                    buff.append("&#10;");
                    break;
                case '\r':
                    buff.append("&#13;");
                    break;
                default:
                    buff.append(value.charAt(i));
            }
        }
        return buff.toString();
    }
}
