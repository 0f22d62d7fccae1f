package com.inet.html.css;

import java.util.HashMap;

/**
 * The tags and attribute keys of HTML known to the parser. The parser maps tag and attribute names to these
 * constants; unknown names stay plain strings.
 */
public class HTML {

    /**
     * All tags that can be written in HTML, by name; CONTENT and IMPLIED are only made by the parser.
     */
    private static final HashMap<String, Tag> TAGS = new HashMap<String, Tag>();
    static {
        for( Tag tag : Tag.values() ) {
            if( tag != Tag.CONTENT && tag != Tag.IMPLIED ) {
                TAGS.put( tag.toString(), tag );
            }
        }
    }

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
        return TAGS.get( name );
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
     * An HTML tag; compared by identity and usable in switch statements.
     */
    public static enum Tag {
        A( "a" ),
        ABBR( "abbr" ),
        ACRONYM( "acronym" ),
        ADDRESS( "address" ),
        APPLET( "applet" ),
        AREA( "area" ),
        B( "b" ),
        BASE( "base" ),
        BASEFONT( "basefont" ),
        BDO( "bdo" ),
        BIG( "big" ),
        BLOCKQUOTE( "blockquote" ),
        BODY( "body" ),
        BR( "br" ),
        BUTTON( "button" ),
        CAPTION( "caption" ),
        CENTER( "center" ),
        CITE( "cite" ),
        CODE( "code" ),
        COL( "col" ),
        COLGROUP( "colgroup" ),
        DD( "dd" ),
        DEL( "del" ),
        DFN( "dfn" ),
        DIR( "dir" ),
        DIV( "div" ),
        DL( "dl" ),
        DT( "dt" ),
        EM( "em" ),
        FIELDSET( "fieldset" ),
        FONT( "font" ),
        FORM( "form" ),
        FRAME( "frame" ),
        FRAMESET( "frameset" ),
        H1( "h1" ),
        H2( "h2" ),
        H3( "h3" ),
        H4( "h4" ),
        H5( "h5" ),
        H6( "h6" ),
        HEAD( "head" ),
        HR( "hr" ),
        HTML( "html" ),
        I( "i" ),
        IFRAME( "iframe" ),
        IMG( "img" ),
        INPUT( "input" ),
        INS( "ins" ),
        ISINDEX( "isindex" ),
        KBD( "kbd" ),
        LABEL( "label" ),
        LEGEND( "legend" ),
        LI( "li" ),
        LINK( "link" ),
        MAP( "map" ),
        MENU( "menu" ),
        META( "meta" ),
        NOBR( "nobr" ),
        NOFRAMES( "noframes" ),
        NOSCRIPT( "noscript" ),
        OBJECT( "object" ),
        OL( "ol" ),
        OPTGROUP( "optgroup" ),
        OPTION( "option" ),
        P( "p" ),
        PARAM( "param" ),
        PRE( "pre" ),
        Q( "q" ),
        S( "s" ),
        SAMP( "samp" ),
        SCRIPT( "script" ),
        SELECT( "select" ),
        SMALL( "small" ),
        SPAN( "span" ),
        STRIKE( "strike" ),
        STRONG( "strong" ),
        STYLE( "style" ),
        SUB( "sub" ),
        SUP( "sup" ),
        TABLE( "table" ),
        TBODY( "tbody" ),
        TD( "td" ),
        TEXTAREA( "textarea" ),
        TFOOT( "tfoot" ),
        TH( "th" ),
        THEAD( "thead" ),
        TITLE( "title" ),
        TR( "tr" ),
        TT( "tt" ),
        U( "u" ),
        UL( "ul" ),
        VAR( "var" ),
        /**
         * The element of a run of text; never read from a document.
         */
        CONTENT( "content" ),
        /**
         * An element the parser adds where the structure requires one, e.g. a paragraph around loose text.
         */
        IMPLIED( "p-implied" );

        private final String name;

        /**
         * Create a tag.
         * @param name the lower case name
         */
        private Tag( String name ) {
            this.name = name;
        }

        /**
         * Returns the name of the tag, e.g. "table".
         * @return the name
         */
        @Override
        public String toString() {
            return name;
        }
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
