package com.inet.html.css;

import com.inet.html.finder.AttributeFinder;
import com.inet.html.finder.GenericFinder;

import java.util.HashMap;

/**
 * The keys under which the style resolver caches the resolved CSS values of an element in its attribute set. There is
 * one key per CSS property that is not a shorthand; the value under {@link Attribute#FONT_SIZE} is the font size in
 * pixels as Float.
 */
public final class TemporaryStyle {

    /**
     * The keys by their CSS property.
     */
    private static final HashMap<CSS.Attribute, Attribute> BY_CSS = new HashMap<CSS.Attribute, Attribute>();
    static {
        for( Attribute attr : Attribute.values() ) {
            BY_CSS.put( attr.getOrigAttrib(), attr );
        }
    }

    /**
     * No instances.
     */
    private TemporaryStyle() {
        // only the keys
    }

    /**
     * Get the cache key of a CSS property.
     * @param cssAttribute the property
     * @return the key or null for a shorthand property, whose values are cached under its single properties
     */
    public static Attribute getAttribute( CSS.Attribute cssAttribute ) {
        return BY_CSS.get( cssAttribute );
    }

    /**
     * A cache key of a resolved CSS value.
     */
    public static enum Attribute {
        BACKGROUND_ATTACHMENT( CSS.Attribute.BACKGROUND_ATTACHMENT ),
        BACKGROUND_COLOR( CSS.Attribute.BACKGROUND_COLOR ),
        BACKGROUND_IMAGE( CSS.Attribute.BACKGROUND_IMAGE ),
        BACKGROUND_POSITION( CSS.Attribute.BACKGROUND_POSITION ),
        BACKGROUND_REPEAT( CSS.Attribute.BACKGROUND_REPEAT ),
        BORDER_BOTTOM_COLOR( CSS.Attribute.BORDER_BOTTOM_COLOR ),
        BORDER_BOTTOM_STYLE( CSS.Attribute.BORDER_BOTTOM_STYLE ),
        BORDER_BOTTOM_WIDTH( CSS.Attribute.BORDER_BOTTOM_WIDTH ),
        BORDER_COLLAPSE( CSS.Attribute.BORDER_COLLAPSE ),
        BORDER_LEFT_COLOR( CSS.Attribute.BORDER_LEFT_COLOR ),
        BORDER_LEFT_STYLE( CSS.Attribute.BORDER_LEFT_STYLE ),
        BORDER_LEFT_WIDTH( CSS.Attribute.BORDER_LEFT_WIDTH ),
        BORDER_RIGHT_COLOR( CSS.Attribute.BORDER_RIGHT_COLOR ),
        BORDER_RIGHT_STYLE( CSS.Attribute.BORDER_RIGHT_STYLE ),
        BORDER_RIGHT_WIDTH( CSS.Attribute.BORDER_RIGHT_WIDTH ),
        BORDER_SPACING( CSS.Attribute.BORDER_SPACING ),
        BORDER_TOP_COLOR( CSS.Attribute.BORDER_TOP_COLOR ),
        BORDER_TOP_STYLE( CSS.Attribute.BORDER_TOP_STYLE ),
        BORDER_TOP_WIDTH( CSS.Attribute.BORDER_TOP_WIDTH ),
        BOTTOM( CSS.Attribute.BOTTOM ),
        CLEAR( CSS.Attribute.CLEAR ),
        COLOR( CSS.Attribute.COLOR ),
        DIRECTION( CSS.Attribute.DIRECTION ),
        DISPLAY( CSS.Attribute.DISPLAY ),
        FLOAT( CSS.Attribute.FLOAT ),
        FONT_FAMILY( CSS.Attribute.FONT_FAMILY ),
        FONT_SIZE( CSS.Attribute.FONT_SIZE ),
        FONT_STYLE( CSS.Attribute.FONT_STYLE ),
        FONT_VARIANT( CSS.Attribute.FONT_VARIANT ),
        FONT_WEIGHT( CSS.Attribute.FONT_WEIGHT ),
        HEIGHT( CSS.Attribute.HEIGHT ),
        LEFT( CSS.Attribute.LEFT ),
        LETTER_SPACING( CSS.Attribute.LETTER_SPACING ),
        LINE_HEIGHT( CSS.Attribute.LINE_HEIGHT ),
        LIST_STYLE_IMAGE( CSS.Attribute.LIST_STYLE_IMAGE ),
        LIST_STYLE_POSITION( CSS.Attribute.LIST_STYLE_POSITION ),
        LIST_STYLE_TYPE( CSS.Attribute.LIST_STYLE_TYPE ),
        MARGIN_BOTTOM( CSS.Attribute.MARGIN_BOTTOM ),
        MARGIN_LEFT( CSS.Attribute.MARGIN_LEFT ),
        MARGIN_RIGHT( CSS.Attribute.MARGIN_RIGHT ),
        MARGIN_TOP( CSS.Attribute.MARGIN_TOP ),
        MAX_HEIGHT( CSS.Attribute.MAX_HEIGHT ),
        MAX_WIDTH( CSS.Attribute.MAX_WIDTH ),
        MIN_HEIGHT( CSS.Attribute.MIN_HEIGHT ),
        MIN_WIDTH( CSS.Attribute.MIN_WIDTH ),
        OVERFLOW( CSS.Attribute.OVERFLOW ),
        PADDING_BOTTOM( CSS.Attribute.PADDING_BOTTOM ),
        PADDING_LEFT( CSS.Attribute.PADDING_LEFT ),
        PADDING_RIGHT( CSS.Attribute.PADDING_RIGHT ),
        PADDING_TOP( CSS.Attribute.PADDING_TOP ),
        POSITION( CSS.Attribute.POSITION ),
        RIGHT( CSS.Attribute.RIGHT ),
        TEXT_ALIGN( CSS.Attribute.TEXT_ALIGN ),
        TEXT_DECORATION( CSS.Attribute.TEXT_DECORATION ),
        TEXT_INDENT( CSS.Attribute.TEXT_INDENT ),
        TOP( CSS.Attribute.TOP ),
        UNICODE_BIDI( CSS.Attribute.UNICODE_BIDI ),
        VERTICAL_ALIGN( CSS.Attribute.VERTICAL_ALIGN ),
        VISIBILITY( CSS.Attribute.VISIBILITY ),
        WHITE_SPACE( CSS.Attribute.WHITE_SPACE ),
        WIDTH( CSS.Attribute.WIDTH ),
        WORD_SPACING( CSS.Attribute.WORD_SPACING ),
        Z_INDEX( CSS.Attribute.Z_INDEX );

        private final CSS.Attribute origAttrib;

        private Attribute( CSS.Attribute origAttrib ) {
            this.origAttrib = origAttrib;
        }

        /**
         * The CSS property whose resolved value is cached under this key.
         * @return the property
         */
        public CSS.Attribute getOrigAttrib() {
            return origAttrib;
        }

        /**
         * The finder that resolves the value of the property.
         * @return the finder
         */
        public AttributeFinder<?> getFinder() {
            return GenericFinder.getFinder( origAttrib );
        }
    }
}
