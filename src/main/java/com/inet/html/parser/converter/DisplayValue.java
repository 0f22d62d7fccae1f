package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import java.util.Hashtable;
import java.util.Map;

import javax.swing.text.MutableAttributeSet;

/**
 * Parse a CSS display value.
 *
 */
public class DisplayValue extends AttributeValue {
    public final static byte NONE = 1;
    public final static byte INLINE = 2;
    public final static byte BLOCK = 3;
    public final static byte LIST_ITEM = 4;
    public final static byte RUN_IN = 5;
    public final static byte COMPACT = 6;
    public final static byte MARKER = 7;
    public final static byte TABLE = 8;
    public final static byte INLINE_TABLE = 9;
    public final static byte TABLE_ROW = 10;
    public final static byte TABLE_COLUMN = 11;
    public final static byte TABLE_CELL = 12;
    public final static byte TABLE_ROW_GROUP = 13;
    public final static byte TABLE_HEADER_GROUP = 14;
    public final static byte TABLE_FOOTER_GROUP = 15;
    public final static byte TABLE_COLUMN_GROUP = 16;
    public final static byte TABLE_CAPTION = 17;
    public final static byte INLINE_BLOCK = 18;

    /**
     * Sized with load factor 1 so the entries fit with little or no rehashing; a key added later
     * just makes it grow.
     */
    private static final Hashtable<String, Byte> VALUE_MAP = new Hashtable<String, Byte>(17, 1);
    static {
        VALUE_MAP.put("none", Byte.valueOf(NONE));
        VALUE_MAP.put("inline", Byte.valueOf(INLINE));
        VALUE_MAP.put("block", Byte.valueOf(BLOCK));
        VALUE_MAP.put("list-item", Byte.valueOf(LIST_ITEM));
        VALUE_MAP.put("run-in", Byte.valueOf(RUN_IN));
        VALUE_MAP.put("compact", Byte.valueOf(COMPACT));
        VALUE_MAP.put("marker", Byte.valueOf(MARKER));
        VALUE_MAP.put("table", Byte.valueOf(TABLE));
        VALUE_MAP.put("inline-table", Byte.valueOf(INLINE_TABLE));
        VALUE_MAP.put("table-row", Byte.valueOf(TABLE_ROW));
        VALUE_MAP.put("table-column", Byte.valueOf(TABLE_COLUMN));
        VALUE_MAP.put("table-cell", Byte.valueOf(TABLE_CELL));
        VALUE_MAP.put("table-row-group", Byte.valueOf(TABLE_ROW_GROUP));
        VALUE_MAP.put("table-header-group", Byte.valueOf(TABLE_HEADER_GROUP));
        VALUE_MAP.put("table-footer-group", Byte.valueOf(TABLE_FOOTER_GROUP));
        VALUE_MAP.put("table-column-group", Byte.valueOf(TABLE_COLUMN_GROUP));
        VALUE_MAP.put("table-caption", Byte.valueOf(TABLE_CAPTION));
        VALUE_MAP.put("inline-block", Byte.valueOf(INLINE_BLOCK));
    }

    /**
     * Shared default instance; callers must not change it.
     */
    public static final DisplayValue INLINE_VALUE = new DisplayValue(INLINE);

    /**
     * the current display value
     */
    private byte display;

    /**
     * Standard constructor for parsing.
     */
    private DisplayValue() {
    }

    /**
     * Create a new value.
     * 
     * @param display
     */
    public DisplayValue(byte display) {
        this.display = display;
        // This looks up the name for the byte. An unknown byte leaves the string unset; because
        // each name has its own byte, the first match found is the only one.
        for (Map.Entry<String, Byte> entry : VALUE_MAP.entrySet()) {
            if (entry.getValue().byteValue() == display) {
                setString(entry.getKey());
                break;
            }
        }
    }

    /**
     * Get the current display value
     * 
     * @return BLOCK, INLINE, NONE, ...
     */
    public byte getDisplay() {
        return display;
    }

    /**
     * Check if the element is at the block display.<br>
     * Block-Elements are all elements, with the exception of NONE, INLINE and INLINE_TABLE.
     * 
     * @return true if element is a block element
     */
    public boolean isBlockElement() {
        // Every code other than these three, including table parts and unknown bytes, counts as a
        // block.
        switch (display) {
            case NONE:
            case INLINE:
            case INLINE_TABLE:
                return false;
            default:
                return true;
        }
    }

    /**
     * Get the display for the CSS String.
     * 
     * @param attributes current attributes
     * @param styleAttr style attribute to use
     * @param value CSS String
     * @param important value is important
     */
    protected void parseCssValue(MutableAttributeSet attributes, CSS.Attribute styleAttr, String value, boolean important) {
        // The value is lower-cased before lookup and is stored lower-cased.
        value = value.toLowerCase();
        if ("inherit".equals(value)) {
            attributes.addAttribute(styleAttr, AttributeValue.INHERIT);
        } else {
            Byte display = VALUE_MAP.get(value);
            if (display == null) {
                // ignore element if value unknown 
                return;
            }
            DisplayValue displayValue = new DisplayValue();
            displayValue.display = display.byteValue();
            displayValue.setString(value);
            displayValue.setImportant(important);
            attributes.addAttribute(styleAttr, displayValue);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof DisplayValue)) {
            return false;
        }
        // Only the display code is compared; the important flag and the string are ignored.
        return ((DisplayValue)obj).getDisplay() == getDisplay();
    }
}
