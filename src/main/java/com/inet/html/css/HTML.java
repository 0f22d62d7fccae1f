package com.inet.html.css;

import java.util.HashMap;

/**
 * The tags and attribute keys of HTML known to the parser. The parser maps tag and attribute names to these
 * constants; unknown names stay plain strings.
 */
public class HTML {

    /**
     * No instances.
     */
    private HTML() {
        // only constants
    }

    /**
     * Get the tag for a tag name.
     * @param name the lower case name, e.g. "table"
     * @return the tag or null if the name is unknown
     */
    public static Tag getTag( String name ) {
        return Tag.TAGS.get( name );
    }

    /**
     * Get the attribute key for an attribute name.
     * @param name the lower case name, e.g. "href"
     * @return the key or null if the name is unknown
     */
    public static Attribute getAttributeKey( String name ) {
        return Attribute.ATTRIBUTES.get( name );
    }

    /**
     * An HTML tag. There is one instance per tag name, so tags are compared by identity.
     */
    public static final class Tag {

        /**
         * All tags by name; declared before the constants, which register themselves.
         */
        private static final HashMap<String, Tag> TAGS = new HashMap<String, Tag>();

        private final String name;

        /**
         * Create and register a tag.
         * @param name the lower case name
         */
        private Tag( String name ) {
            this.name = name;
            TAGS.put( name, this );
        }

        /**
         * Returns the name of the tag, e.g. "table".
         * @return the name
         */
        @Override
        public String toString() {
            return name;
        }

        public static final Tag A = new Tag( "a" );
        public static final Tag ABBR = new Tag( "abbr" );
        public static final Tag ACRONYM = new Tag( "acronym" );
        public static final Tag ADDRESS = new Tag( "address" );
        public static final Tag APPLET = new Tag( "applet" );
        public static final Tag AREA = new Tag( "area" );
        public static final Tag B = new Tag( "b" );
        public static final Tag BASE = new Tag( "base" );
        public static final Tag BASEFONT = new Tag( "basefont" );
        public static final Tag BDO = new Tag( "bdo" );
        public static final Tag BIG = new Tag( "big" );
        public static final Tag BLOCKQUOTE = new Tag( "blockquote" );
        public static final Tag BODY = new Tag( "body" );
        public static final Tag BR = new Tag( "br" );
        public static final Tag BUTTON = new Tag( "button" );
        public static final Tag CAPTION = new Tag( "caption" );
        public static final Tag CENTER = new Tag( "center" );
        public static final Tag CITE = new Tag( "cite" );
        public static final Tag CODE = new Tag( "code" );
        public static final Tag COL = new Tag( "col" );
        public static final Tag COLGROUP = new Tag( "colgroup" );
        public static final Tag DD = new Tag( "dd" );
        public static final Tag DEL = new Tag( "del" );
        public static final Tag DFN = new Tag( "dfn" );
        public static final Tag DIR = new Tag( "dir" );
        public static final Tag DIV = new Tag( "div" );
        public static final Tag DL = new Tag( "dl" );
        public static final Tag DT = new Tag( "dt" );
        public static final Tag EM = new Tag( "em" );
        public static final Tag FIELDSET = new Tag( "fieldset" );
        public static final Tag FONT = new Tag( "font" );
        public static final Tag FORM = new Tag( "form" );
        public static final Tag FRAME = new Tag( "frame" );
        public static final Tag FRAMESET = new Tag( "frameset" );
        public static final Tag H1 = new Tag( "h1" );
        public static final Tag H2 = new Tag( "h2" );
        public static final Tag H3 = new Tag( "h3" );
        public static final Tag H4 = new Tag( "h4" );
        public static final Tag H5 = new Tag( "h5" );
        public static final Tag H6 = new Tag( "h6" );
        public static final Tag HEAD = new Tag( "head" );
        public static final Tag HR = new Tag( "hr" );
        public static final Tag HTML = new Tag( "html" );
        public static final Tag I = new Tag( "i" );
        public static final Tag IFRAME = new Tag( "iframe" );
        public static final Tag IMG = new Tag( "img" );
        public static final Tag INPUT = new Tag( "input" );
        public static final Tag INS = new Tag( "ins" );
        public static final Tag ISINDEX = new Tag( "isindex" );
        public static final Tag KBD = new Tag( "kbd" );
        public static final Tag LABEL = new Tag( "label" );
        public static final Tag LEGEND = new Tag( "legend" );
        public static final Tag LI = new Tag( "li" );
        public static final Tag LINK = new Tag( "link" );
        public static final Tag MAP = new Tag( "map" );
        public static final Tag MENU = new Tag( "menu" );
        public static final Tag META = new Tag( "meta" );
        public static final Tag NOBR = new Tag( "nobr" );
        public static final Tag NOFRAMES = new Tag( "noframes" );
        public static final Tag NOSCRIPT = new Tag( "noscript" );
        public static final Tag OBJECT = new Tag( "object" );
        public static final Tag OL = new Tag( "ol" );
        public static final Tag OPTGROUP = new Tag( "optgroup" );
        public static final Tag OPTION = new Tag( "option" );
        public static final Tag P = new Tag( "p" );
        public static final Tag PARAM = new Tag( "param" );
        public static final Tag PRE = new Tag( "pre" );
        public static final Tag Q = new Tag( "q" );
        public static final Tag S = new Tag( "s" );
        public static final Tag SAMP = new Tag( "samp" );
        public static final Tag SCRIPT = new Tag( "script" );
        public static final Tag SELECT = new Tag( "select" );
        public static final Tag SMALL = new Tag( "small" );
        public static final Tag SPAN = new Tag( "span" );
        public static final Tag STRIKE = new Tag( "strike" );
        public static final Tag STRONG = new Tag( "strong" );
        public static final Tag STYLE = new Tag( "style" );
        public static final Tag SUB = new Tag( "sub" );
        public static final Tag SUP = new Tag( "sup" );
        public static final Tag TABLE = new Tag( "table" );
        public static final Tag TBODY = new Tag( "tbody" );
        public static final Tag TD = new Tag( "td" );
        public static final Tag TEXTAREA = new Tag( "textarea" );
        public static final Tag TFOOT = new Tag( "tfoot" );
        public static final Tag TH = new Tag( "th" );
        public static final Tag THEAD = new Tag( "thead" );
        public static final Tag TITLE = new Tag( "title" );
        public static final Tag TR = new Tag( "tr" );
        public static final Tag TT = new Tag( "tt" );
        public static final Tag U = new Tag( "u" );
        public static final Tag UL = new Tag( "ul" );
        public static final Tag VAR = new Tag( "var" );

        /**
         * The element of a run of text; never read from a document.
         */
        public static final Tag CONTENT = new Tag( "content" );

        /**
         * An element the parser adds where the structure requires one, e.g. a paragraph around loose text.
         */
        public static final Tag IMPLIED = new Tag( "p-implied" );
    }

    /**
     * An HTML attribute key. There is one instance per attribute name, so keys are compared by identity.
     */
    public static final class Attribute {

        /**
         * All keys by name; declared before the constants, which register themselves.
         */
        private static final HashMap<String, Attribute> ATTRIBUTES = new HashMap<String, Attribute>();

        private final String name;

        /**
         * Create and register an attribute key.
         * @param name the lower case name
         */
        private Attribute( String name ) {
            this.name = name;
            ATTRIBUTES.put( name, this );
        }

        /**
         * Returns the name of the attribute, e.g. "href".
         * @return the name
         */
        @Override
        public String toString() {
            return name;
        }

        public static final Attribute ABBR = new Attribute( "abbr" );
        public static final Attribute ACCEPT_CHARSET = new Attribute( "accept-charset" );
        public static final Attribute ACTION = new Attribute( "action" );
        public static final Attribute ALIGN = new Attribute( "align" );
        public static final Attribute ALINK = new Attribute( "alink" );
        public static final Attribute ALT = new Attribute( "alt" );
        public static final Attribute BACKGROUND = new Attribute( "background" );
        public static final Attribute BGCOLOR = new Attribute( "bgcolor" );
        public static final Attribute BORDER = new Attribute( "border" );
        public static final Attribute CELLPADDING = new Attribute( "cellpadding" );
        public static final Attribute CELLSPACING = new Attribute( "cellspacing" );
        public static final Attribute CHARSET = new Attribute( "charset" );
        public static final Attribute CHECKED = new Attribute( "checked" );
        public static final Attribute CLASS = new Attribute( "class" );
        public static final Attribute CLASSID = new Attribute( "classid" );
        public static final Attribute CLEAR = new Attribute( "clear" );
        public static final Attribute CODE = new Attribute( "code" );
        public static final Attribute CODEBASE = new Attribute( "codebase" );
        public static final Attribute COLOR = new Attribute( "color" );
        public static final Attribute COLS = new Attribute( "cols" );
        public static final Attribute COLSPAN = new Attribute( "colspan" );
        public static final Attribute CONTENT = new Attribute( "content" );
        public static final Attribute DATA = new Attribute( "data" );
        public static final Attribute DIR = new Attribute( "dir" );
        public static final Attribute DISABLED = new Attribute( "disabled" );
        public static final Attribute FACE = new Attribute( "face" );
        public static final Attribute FOR = new Attribute( "for" );
        public static final Attribute HEIGHT = new Attribute( "height" );
        public static final Attribute HREF = new Attribute( "href" );
        public static final Attribute HSPACE = new Attribute( "hspace" );
        public static final Attribute HTTP_EQUIV = new Attribute( "http-equiv" );
        public static final Attribute ID = new Attribute( "id" );
        public static final Attribute LANG = new Attribute( "lang" );
        public static final Attribute LINK = new Attribute( "link" );
        public static final Attribute MAXLENGTH = new Attribute( "maxlength" );
        public static final Attribute MEDIA = new Attribute( "media" );
        public static final Attribute METHOD = new Attribute( "method" );
        public static final Attribute MULTIPLE = new Attribute( "multiple" );
        public static final Attribute NAME = new Attribute( "name" );
        public static final Attribute NOSHADE = new Attribute( "noshade" );
        public static final Attribute NOWRAP = new Attribute( "nowrap" );
        public static final Attribute READONLY = new Attribute( "readonly" );
        public static final Attribute REL = new Attribute( "rel" );
        public static final Attribute ROWS = new Attribute( "rows" );
        public static final Attribute ROWSPAN = new Attribute( "rowspan" );
        public static final Attribute SELECTED = new Attribute( "selected" );
        public static final Attribute SHAPE = new Attribute( "shape" );
        public static final Attribute SIZE = new Attribute( "size" );
        public static final Attribute SPAN = new Attribute( "span" );
        public static final Attribute SRC = new Attribute( "src" );
        public static final Attribute START = new Attribute( "start" );
        public static final Attribute STYLE = new Attribute( "style" );
        public static final Attribute TARGET = new Attribute( "target" );
        public static final Attribute TEXT = new Attribute( "text" );
        public static final Attribute TITLE = new Attribute( "title" );
        public static final Attribute TYPE = new Attribute( "type" );
        public static final Attribute VALIGN = new Attribute( "valign" );
        public static final Attribute VALUE = new Attribute( "value" );
        public static final Attribute VALUETYPE = new Attribute( "valuetype" );
        public static final Attribute VLINK = new Attribute( "vlink" );
        public static final Attribute VSPACE = new Attribute( "vspace" );
        public static final Attribute WIDTH = new Attribute( "width" );
    }
}
