/*
 * Holds shared HTML fragments as byte arrays that can be written to a byte stream directly, along
 * with String names of tags, attributes, script event handlers, input types and other values used
 * when HTML is generated. Some OPEN fragments stop inside an attribute value, so the caller must
 * write the value next and then the matching CLOSE fragment.
 */
package com.inet.report;

/**
 * Contains a collection of useful static final constant strings for HTML generation
 */
public class ReportHtmlConstants {

    /**
     * Opens the root element with the XHTML namespace and English language attributes; the
     * trailing newline is part of the bytes.
     */
    public static final byte[] HTML_HEADER_LINE = BaseUtils
            .getBytes( "<html xmlns=\"http://www.w3.org/1999/xhtml\" lang=\"en\" xml:lang=\"en\">\n" );

    /**
     * Only the opening tag is defined here for head and title, so callers write the closing tags
     * themselves.
     */
    public static final byte[] HEAD_OPEN = BaseUtils.getBytes( "<HEAD>" );

    public static final byte[] TITLE_OPEN = BaseUtils.getBytes( "<TITLE>" );

    /**
     * Opens an inline script and wraps its body in an HTML comment; it must be paired with
     * SCRIPT_CLOSE, which ends the comment before closing the tag.
     */
    public static final byte[] SCRIPT_OPEN = BaseUtils
            .getBytes( "<SCRIPT type=\"text/javascript\">\n<!--\n" );

    public static final byte[] SCRIPT_CLOSE = BaseUtils.getBytes( "-->\n</SCRIPT>\n" );

    /**
     * Stops inside the src attribute value; the caller writes the script URL, and SCRIPT_SRC_CLOSE
     * then closes the quote and the element.
     */
    public static final byte[] SCRIPT_SRC_OPEN = BaseUtils
            .getBytes( "<SCRIPT type=\"text/javascript\" language=\"JavaScript\" src=\"" );

    public static final byte[] SCRIPT_SRC_CLOSE = BaseUtils.getBytes( "\"></SCRIPT>\n" );

    /**
     * Stops inside url(" in the same way; the caller writes the stylesheet URL, and
     * STYLE_IMPORT_CLOSE follows it.
     */
    public static final byte[] STYLE_IMPORT_OPEN = BaseUtils
            .getBytes( "<style type=\"text/css\"> @import url(\"" );
    public static final byte[] STYLE_IMPORT_CLOSE = BaseUtils.getBytes( "\");</style>\n" );

    /**
     * Declares UTF-8 in a self-closing meta tag, the same encoding named in XML_DECLARATION.
     */
    public static final byte[] META_CONTENT_TYPE = BaseUtils.getBytes( "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />" );

    /**
     * XML prolog for pages written as XHTML; unlike the header line, no newline follows it.
     */
    public static final byte[] XML_DECLARATION = BaseUtils.getBytes( "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" );

    // html keywords
    public static final String S_HTML = "HTML";

    /**
     * Tag and attribute names are upper case; HTML treats them without regard to case.
     */
    public static final String S_BODY = "BODY";

    public static final String S_TABLE = "TABLE";

    public static final String S_TR = "TR";

    public static final String S_TD = "TD";

    public static final String S_INPUT = "INPUT";

    public static final String S_SELECT = "SELECT";

    public static final String S_OPTION = "OPTION";

    public static final String S_IMAGE = "IMG";

    public static final String S_DIV_TAG = "DIV";

    public static final String S_FORM = "FORM";

    public static final String S_SCRIPT = "SCRIPT";

    public static final String S_TYPE = "TYPE";

    public static final String S_NAME = "NAME";

    public static final String S_ID = "ID";

    public static final String S_SIZE = "SIZE";

    public static final String S_CLASS = "CLASS";

    public static final String S_VALUE = "VALUE";

    public static final String S_SELECTED = "SELECTED";

    public static final String S_CHECKED = "CHECKED";

    public static final String S_DISABLED = "DISABLED";

    public static final String S_STYLE = "STYLE";

    public static final String S_SRC = "SRC";

    public static final String S_WIDTH = "WIDTH";

    public static final String S_HEIGHT = "HEIGHT";

    public static final String S_BGCOLOR = "BGCOLOR";

    public static final String S_METHOD = "METHOD";

    public static final String S_ACTION = "ACTION";

    public static final String S_COLSPAN = "COLSPAN";

    public static final String S_BUTTON = "BUTTON";

    /**
     * Names of the event handler attributes, in upper case like the tags above.
     */
    public static final String S_JS_ONKEYDOWN = "ONKEYDOWN";

    public static final String S_JS_ONMOUSEDOWN = "ONMOUSEDOWN";

    public static final String S_JS_ONLOAD = "ONLOAD";

    public static final String S_JS_ONKEYUP = "ONKEYUP";

    public static final String S_JS_ONCHANGE = "ONCHANGE";

    public static final String S_JS_ONCLICK = "ONCLICK";

    public static final String S_JS_ONKEYPRESS = "ONKEYPRESS";

    public static final String S_JS_ONMOUSEOVER = "ONMOUSEOVER";

    public static final String S_JS_ONMOUSEOUT = "ONMOUSEOUT";

    /**
     * From here on the values are lower case, unlike the tag and attribute names above.
     */
    public static final String S_DISCRETE = "discrete";

    public static final String S_RANGE = "range";

    public static final String S_MULTI = "multi";

    public static final String S_FROM = "from";

    public static final String S_TO = "to";

    public static final String S_SEL = "sel";

    public static final String S_LG = "lg";

    public static final String S_CH = "ch";

    public static final String S_BRM = "brm";

    public static final String S_BIN = "bin";

    public static final String S_TRUE = "true";

    public static final String S_FALSE = "false";

    /**
     * Values for the type attribute of INPUT elements.
     */
    public static final String S_SUBMIT = "submit";

    public static final String S_HIDDEN = "hidden";

    public static final String S_PASSWORD = "password";

    public static final String S_CHECKBOX = "checkbox";

    public static final String S_TEXT = "text";

    public static final String S_DIV = "div";

    /**
     * Mixed-case names, which must be written exactly as given.
     */
    public static final String S_SELECTPROMPT = "SelectPrompt";

    public static final String S_DIVTABLE = "DivTable";

    /**
     * S_DATETIME is the literal joining of the S_DATE and S_TIME strings.
     */
    public static final String S_DATETIME = "DateTime";

    public static final String S_DATE = "Date";

    public static final String S_TIME = "Time";
}
