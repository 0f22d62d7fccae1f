package com.inet.report.util;

public class XmlEscape {
    public static final String XML_OPEN = "<";
    public static final String XML_CLOSE = ">";
    public static final String XML_END = "/";
    public static final String XML_NL = "\n";
    public static final String XML_WS = " ";
    public static final String XML_DDOT = ":";
    public static final String XML_DOT = ".";
    public static final String XML_COMMA = ",";
    public static final String XML_OPEN_COMMENT = "  <!-- ";
    public static final String XML_CLOSE_COMMENT = " -->";
    public static final String XML_OPEN_CDATA = "<![CDATA[";
    public static final String XML_CLOSE_CDATA = "]]>";
    public static final String XML_QUESTIONMARK = "?";

    /**
     * Escapes the characters for XML.
     *
     * @param tobeEscaped a string for escaping.
     * @return an escaped string.
     */
    public static String escapeXml(String tobeEscaped) {
        //escape some special char
        if (tobeEscaped == null) {
            return null;
        }
        // The buffer starts at the input length and grows when a character is replaced by its
        // longer numeric entity.
        StringBuffer sb = new StringBuffer(tobeEscaped.length());
        for (int i = 0; i < tobeEscaped.length(); i++) {
            switch (tobeEscaped.charAt(i)) {
                case '<':
                    // Characters are written as decimal character references, so "a<b" becomes
                    // "a&#60;b"; every other character is copied unchanged.
                    sb.append("&#60;");
                    break;
                case '>':
                    sb.append("&#62;");
                    break;
                case '&':
                    sb.append("&#38;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                case '"':
                    sb.append("&#34;");
                    break;
                default:
                    sb.append(tobeEscaped.charAt(i));
            }
        }
        return sb.toString();
    }
}
