package com.inet.html.css;

import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.FontFamily;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.parser.converter.FontStyle;
import com.inet.html.parser.converter.FontWeight;
import com.inet.html.parser.converter.TextDecoration;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The CSS properties known to the kit, and helpers to set and read the font properties of an attribute set.
 */
public class CSS {

    /**
     * No instances.
     */
    private CSS() {
        // only constants and helpers
    }

    /**
     * Get the property key for a property name.
     * @param name the lower case name, e.g. "font-size"
     * @return the key or null if the property is unknown
     */
    public static Attribute getAttribute( String name ) {
        return Attribute.ATTRIBUTES.get( name );
    }

    /**
     * Set the font family.
     * @param attrs the set to change
     * @param family the family name, e.g. "Arial"
     */
    public static void setFontFamily( MutableAttributeSet attrs, String family ) {
        attrs.addAttribute( Attribute.FONT_FAMILY, new FontFamily( family ) );
    }

    /**
     * Set the font size.
     * @param attrs the set to change
     * @param size the size in points
     */
    public static void setFontSize( MutableAttributeSet attrs, int size ) {
        attrs.addAttribute( Attribute.FONT_SIZE, new FontSize( size ) );
    }

    /**
     * Set the font weight to bold or normal.
     * @param attrs the set to change
     * @param bold true for bold
     */
    public static void setFontWeight( MutableAttributeSet attrs, boolean bold ) {
        attrs.addAttribute( Attribute.FONT_WEIGHT, new FontWeight( bold ) );
    }

    /**
     * Set the font style to italic or normal.
     * @param attrs the set to change
     * @param italic true for italic
     */
    public static void setFontStyle( MutableAttributeSet attrs, boolean italic ) {
        attrs.addAttribute( Attribute.FONT_STYLE, new FontStyle( italic ) );
    }

    /**
     * Set the text decoration.
     * @param attrs the set to change
     * @param decoration the bit set of {@link TextDecoration#UNDERLINE}, {@link TextDecoration#OVERLINE} and
     *            {@link TextDecoration#LINE_THROUGH}; 0 for none
     */
    public static void setTextDecoration( MutableAttributeSet attrs, int decoration ) {
        attrs.addAttribute( Attribute.TEXT_DECORATION, new TextDecoration( decoration ) );
    }

    /**
     * Set the text color.
     * @param attrs the set to change
     * @param color the color
     */
    public static void setTextColor( MutableAttributeSet attrs, Color color ) {
        attrs.addAttribute( Attribute.COLOR, new ColorValue( color ) );
    }

    /**
     * Whether the text of the element is shown bold: the nearest element with a font weight decides, else a bold tag
     * (b, strong, th, h1 to h6) among the element and its parents.
     * @param elem the element, mostly a character element
     * @return true if bold
     */
    public static boolean isBold( Element elem ) {
        for( Element e = elem; e != null; e = e.getParentElement() ) {
            AttributeSet attrs = e.getAttributes();
            Object weight = attrs.getAttribute( Attribute.FONT_WEIGHT );
            if( weight instanceof FontWeight ) {
                return ( (FontWeight)weight ).isBold();
            }
            Object tag = attrs.getAttribute( StyleConstants.NameAttribute );
            if( tag == HTML.Tag.B || tag == HTML.Tag.STRONG || tag == HTML.Tag.TH || tag == HTML.Tag.H1 || tag == HTML.Tag.H2
                            || tag == HTML.Tag.H3 || tag == HTML.Tag.H4 || tag == HTML.Tag.H5 || tag == HTML.Tag.H6 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the text of the element is shown italic: the nearest element with a font style decides, else an italic
     * tag (i, em, cite, var, dfn, address) among the element and its parents.
     * @param elem the element, mostly a character element
     * @return true if italic
     */
    public static boolean isItalic( Element elem ) {
        for( Element e = elem; e != null; e = e.getParentElement() ) {
            AttributeSet attrs = e.getAttributes();
            Object style = attrs.getAttribute( Attribute.FONT_STYLE );
            if( style instanceof FontStyle ) {
                return ( (FontStyle)style ).isItalic();
            }
            Object tag = attrs.getAttribute( StyleConstants.NameAttribute );
            if( tag == HTML.Tag.I || tag == HTML.Tag.EM || tag == HTML.Tag.CITE || tag == HTML.Tag.VAR || tag == HTML.Tag.DFN
                            || tag == HTML.Tag.ADDRESS ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the text of the element is underlined: the nearest element with a text decoration decides, else an u or
     * a tag among the element and its parents.
     * @param elem the element, mostly a character element
     * @return true if underlined
     */
    public static boolean isUnderline( Element elem ) {
        for( Element e = elem; e != null; e = e.getParentElement() ) {
            AttributeSet attrs = e.getAttributes();
            Object decoration = attrs.getAttribute( Attribute.TEXT_DECORATION );
            if( decoration instanceof TextDecoration ) {
                return ( ( (TextDecoration)decoration ).getDecoration() & TextDecoration.UNDERLINE ) != 0;
            }
            Object tag = attrs.getAttribute( StyleConstants.NameAttribute );
            if( tag == HTML.Tag.U || tag == HTML.Tag.INS || tag == HTML.Tag.A ) {
                return true;
            }
        }
        return false;
    }

    /**
     * A CSS property key. There is one instance per property name, so keys are compared by identity.
     */
    public static final class Attribute {

        /**
         * All keys by name; declared before the constants, which register themselves.
         */
        private static final HashMap<String, Attribute> ATTRIBUTES = new HashMap<String, Attribute>();

        private final String name;

        private final boolean inherited;

        /**
         * Create and register a key.
         * @param name the lower case property name
         * @param inherited whether a child element inherits the value of its parent if it has none itself
         */
        private Attribute( String name, boolean inherited ) {
            this.name = name;
            this.inherited = inherited;
            ATTRIBUTES.put( name, this );
        }

        /**
         * Whether a child element inherits the value of its parent if it has none itself, e.g. true for "color" and
         * false for "margin-top".
         * @return true if inherited
         */
        public boolean isInherited() {
            return inherited;
        }

        /**
         * Returns the property name, e.g. "font-size".
         * @return the name
         */
        @Override
        public String toString() {
            return name;
        }

        public static final Attribute BACKGROUND = new Attribute( "background", false );
        public static final Attribute BACKGROUND_ATTACHMENT = new Attribute( "background-attachment", false );
        public static final Attribute BACKGROUND_COLOR = new Attribute( "background-color", false );
        public static final Attribute BACKGROUND_IMAGE = new Attribute( "background-image", false );
        public static final Attribute BACKGROUND_POSITION = new Attribute( "background-position", false );
        public static final Attribute BACKGROUND_REPEAT = new Attribute( "background-repeat", false );
        public static final Attribute BORDER = new Attribute( "border", false );
        public static final Attribute BORDER_BOTTOM = new Attribute( "border-bottom", false );
        public static final Attribute BORDER_BOTTOM_COLOR = new Attribute( "border-bottom-color", false );
        public static final Attribute BORDER_BOTTOM_STYLE = new Attribute( "border-bottom-style", false );
        public static final Attribute BORDER_BOTTOM_WIDTH = new Attribute( "border-bottom-width", false );
        public static final Attribute BORDER_COLLAPSE = new Attribute( "border-collapse", true );
        public static final Attribute BORDER_COLOR = new Attribute( "border-color", false );
        public static final Attribute BORDER_LEFT = new Attribute( "border-left", false );
        public static final Attribute BORDER_LEFT_COLOR = new Attribute( "border-left-color", false );
        public static final Attribute BORDER_LEFT_STYLE = new Attribute( "border-left-style", false );
        public static final Attribute BORDER_LEFT_WIDTH = new Attribute( "border-left-width", false );
        public static final Attribute BORDER_RIGHT = new Attribute( "border-right", false );
        public static final Attribute BORDER_RIGHT_COLOR = new Attribute( "border-right-color", false );
        public static final Attribute BORDER_RIGHT_STYLE = new Attribute( "border-right-style", false );
        public static final Attribute BORDER_RIGHT_WIDTH = new Attribute( "border-right-width", false );
        public static final Attribute BORDER_SPACING = new Attribute( "border-spacing", true );
        public static final Attribute BORDER_STYLE = new Attribute( "border-style", false );
        public static final Attribute BORDER_TOP = new Attribute( "border-top", false );
        public static final Attribute BORDER_TOP_COLOR = new Attribute( "border-top-color", false );
        public static final Attribute BORDER_TOP_STYLE = new Attribute( "border-top-style", false );
        public static final Attribute BORDER_TOP_WIDTH = new Attribute( "border-top-width", false );
        public static final Attribute BORDER_WIDTH = new Attribute( "border-width", false );
        public static final Attribute BOTTOM = new Attribute( "bottom", false );
        public static final Attribute CLEAR = new Attribute( "clear", false );
        public static final Attribute COLOR = new Attribute( "color", true );
        public static final Attribute DIRECTION = new Attribute( "direction", true );
        public static final Attribute DISPLAY = new Attribute( "display", false );
        public static final Attribute FLOAT = new Attribute( "float", false );
        public static final Attribute FONT = new Attribute( "font", true );
        public static final Attribute FONT_FAMILY = new Attribute( "font-family", true );
        public static final Attribute FONT_SIZE = new Attribute( "font-size", true );
        public static final Attribute FONT_STYLE = new Attribute( "font-style", true );
        public static final Attribute FONT_VARIANT = new Attribute( "font-variant", true );
        public static final Attribute FONT_WEIGHT = new Attribute( "font-weight", true );
        public static final Attribute HEIGHT = new Attribute( "height", false );
        public static final Attribute LEFT = new Attribute( "left", false );
        public static final Attribute LETTER_SPACING = new Attribute( "letter-spacing", true );
        public static final Attribute LINE_HEIGHT = new Attribute( "line-height", true );
        public static final Attribute LIST_STYLE = new Attribute( "list-style", true );
        public static final Attribute LIST_STYLE_IMAGE = new Attribute( "list-style-image", true );
        public static final Attribute LIST_STYLE_POSITION = new Attribute( "list-style-position", true );
        public static final Attribute LIST_STYLE_TYPE = new Attribute( "list-style-type", true );
        public static final Attribute MARGIN = new Attribute( "margin", false );
        public static final Attribute MARGIN_BOTTOM = new Attribute( "margin-bottom", false );
        public static final Attribute MARGIN_LEFT = new Attribute( "margin-left", false );
        public static final Attribute MARGIN_RIGHT = new Attribute( "margin-right", false );
        public static final Attribute MARGIN_TOP = new Attribute( "margin-top", false );
        public static final Attribute MAX_HEIGHT = new Attribute( "max-height", false );
        public static final Attribute MAX_WIDTH = new Attribute( "max-width", false );
        public static final Attribute MIN_HEIGHT = new Attribute( "min-height", false );
        public static final Attribute MIN_WIDTH = new Attribute( "min-width", false );
        public static final Attribute OVERFLOW = new Attribute( "overflow", false );
        public static final Attribute PADDING = new Attribute( "padding", false );
        public static final Attribute PADDING_BOTTOM = new Attribute( "padding-bottom", false );
        public static final Attribute PADDING_LEFT = new Attribute( "padding-left", false );
        public static final Attribute PADDING_RIGHT = new Attribute( "padding-right", false );
        public static final Attribute PADDING_TOP = new Attribute( "padding-top", false );
        public static final Attribute POSITION = new Attribute( "position", false );
        public static final Attribute RIGHT = new Attribute( "right", false );
        public static final Attribute TEXT_ALIGN = new Attribute( "text-align", true );
        public static final Attribute TEXT_DECORATION = new Attribute( "text-decoration", false );
        public static final Attribute TEXT_INDENT = new Attribute( "text-indent", true );
        public static final Attribute TOP = new Attribute( "top", false );
        public static final Attribute UNICODE_BIDI = new Attribute( "unicode-bidi", false );
        public static final Attribute VERTICAL_ALIGN = new Attribute( "vertical-align", false );
        public static final Attribute VISIBILITY = new Attribute( "visibility", true );
        public static final Attribute WHITE_SPACE = new Attribute( "white-space", true );
        public static final Attribute WIDTH = new Attribute( "width", false );
        public static final Attribute WORD_SPACING = new Attribute( "word-spacing", true );
        public static final Attribute Z_INDEX = new Attribute( "z-index", false );
    }
}
