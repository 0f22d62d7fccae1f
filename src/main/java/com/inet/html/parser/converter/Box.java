/*
 * Expands a four-sided shorthand into top, right, bottom and left attributes, following the CSS
 * count rule for one to four values. Subclasses supply the single-value parser and the four target
 * attributes. Sides whose part fails to parse are skipped.
 */
package com.inet.html.parser.converter;

import com.inet.html.css.CSS;

import javax.swing.text.MutableAttributeSet;

/**
 * A property split into four different parts, such as margin.
 *
 */
abstract class Box extends AttributeValue {

    @Override
    protected void parseCssValue(MutableAttributeSet attrs, CSS.Attribute attr, String value, boolean important) {
        String[] values = AttributeValue.split(value);
        SingleAttributeValue parser = getParser();
        AttributeValue top, right, bottom, left;
        switch (values.length) {
            case 0:
                return;
            case 1:
                // One value fills all sides with the same object, so all four attributes share one
                // instance.
                top = right = bottom = left = parser.parseCssValue(values[0], important);
                break;
            case 2:
                // Example: "1px 2px" gives top and bottom 1px, right and left 2px.
                top = bottom = parser.parseCssValue(values[0], important);
                right = left = parser.parseCssValue(values[1], important);
                break;
            case 3:
                // Three values: the middle one serves both right and left.
                top = parser.parseCssValue(values[0], important);
                right = left = parser.parseCssValue(values[1], important);
                bottom = parser.parseCssValue(values[2], important);
                break;
            default:
                // Four or more values: only the first four are used, and any extra parts are
                // ignored.
                top = parser.parseCssValue(values[0], important);
                right = parser.parseCssValue(values[1], important);
                bottom = parser.parseCssValue(values[2], important);
                left = parser.parseCssValue(values[3], important);
                break;
        }
        // A null side is not added, so any existing value for that side stays; each added value
        // carries the shorthand's important flag.
        if (top != null) {
            top.setImportant(important);
            attrs.addAttribute(getTopAttribute(), top);
        }
        if (right != null) {
            right.setImportant(important);
            attrs.addAttribute(getRightAttribute(), right);
        }
        if (bottom != null) {
            bottom.setImportant(important);
            attrs.addAttribute(getBottomAttribute(), bottom);
        }
        if (left != null) {
            left.setImportant(important);
            attrs.addAttribute(getLeftAttribute(), left);
        }
    }

    /**
     * 
     * @return the parse instance used for parsing the properties
     */
    public abstract SingleAttributeValue getParser();

    /**
     * 
     * @return the top attribute
     */
    public abstract CSS.Attribute getTopAttribute();

    /**
     * 
     * @return the right attribute
     */
    public abstract CSS.Attribute getRightAttribute();

    /**
     * 
     * @return the bottom attribute
     */
    public abstract CSS.Attribute getBottomAttribute();

    /**
     * 
     * @return the left attribute
     */
    public abstract CSS.Attribute getLeftAttribute();
}
