package com.inet.report.renderer.doc;

/**
 * A class that defines all rendering properties for a cell border.
 */
public class RenderTarget implements Cloneable {

    /**
     * Every border property is final. Only backColor can change after construction.
     */
    private final int topStyle;
    private final int leftStyle;
    private final int bottomStyle;
    private final int rightStyle;
    private final int topLineWidth;
    private final int leftLineWidth;
    private final int bottomLineWidth;
    private final int rightLineWidth;
    private final int topBorderColor;
    private final int leftBorderColor;
    private final int bottomBorderColor;
    private final int rightBorderColor;
    private int backColor;
    /**
     * This caches hashCode, where 0 stands for not yet computed.
     */
    private transient int hash;

    /**
     * Creates a new instance of Adornment Object.
     *
     * @param topStyle
     *                the top line style
     * @param leftStyle
     *                the left line style
     * @param bottomStyle
     *                the bottom line style
     * @param rightStyle
     *                the right line style
     * @param topLineWidth
     *                the top line width
     * @param leftLineWidth
     *                the left line width
     * @param bottomLineWidth
     *                the bottom line width
     * @param rightLineWidth
     *                the right line width
     * @param topBorderColor
     *                the top line color as rgb
     * @param leftBorderColor
     *                the left line color as rgb
     * @param bottomBorderColor
     *                the bottom line color as rgb
     * @param rightBorderColor
     *                the right line color as rgb
     * @param backColor
     *                the background color of this adornment object
     */
    public RenderTarget(
            int topStyle,
            int leftStyle,
            int bottomStyle,
            int rightStyle,
            int topLineWidth,
            int leftLineWidth,
            int bottomLineWidth,
            int rightLineWidth,
            int topBorderColor,
            int leftBorderColor,
            int bottomBorderColor,
            int rightBorderColor,
            int backColor) {
        // The values are stored without any check. Colors are RGB ints, and the meaning of the
        // style values is left to the callers.
        this.topStyle = topStyle;
        this.leftStyle = leftStyle;
        this.bottomStyle = bottomStyle;
        this.rightStyle = rightStyle;
        this.topLineWidth = topLineWidth;
        this.leftLineWidth = leftLineWidth;
        this.bottomLineWidth = bottomLineWidth;
        this.rightLineWidth = rightLineWidth;
        this.topBorderColor = topBorderColor;
        this.leftBorderColor = leftBorderColor;
        this.bottomBorderColor = bottomBorderColor;
        this.rightBorderColor = rightBorderColor;
        this.backColor = backColor;
    }

    /**
     * gets the top line style
     *
     * @return the top line style
     */
    public int getTopStyle() {
        return topStyle;
    }

    /**
     * gets the left line style
     *
     * @return the left line style
     */
    public int getLeftStyle() {
        return leftStyle;
    }

    /**
     * gets the bottom line style
     *
     * @return the bottom line style
     */
    public int getBottomStyle() {
        return bottomStyle;
    }

    /**
     * gets the right line style
     *
     * @return the right line style
     */
    public int getRightStyle() {
        return rightStyle;
    }

    /**
     * gets the background color for the element that uses this adornment
     * object
     *
     * @return the color value of the background color as int-rgb
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * sets the background color
     * @param color the new color as int
     */
    public void setBackColor(int color) {
        // backColor takes part in equals and hashCode.
        backColor = color;
        hash = 0;
    }

    /**
     * Checks whether two Adornment objects have the same styles,<br>
     * line widths, border colors and background color
     *
     * @param obj
     *                the Object that should be compared with this one
     * @return true if the Object in question has the same properties<br>
     *         as this instance.<br>
     * @see #hashCode
     */
    @Override
    public boolean equals(Object obj) {
        // Identity skips the field-by-field comparison.
        if (obj == this) {
            return true;
        }
        // The instanceof check makes null return false and lets subclass instances compare equal.
        if (!(obj instanceof RenderTarget)) {
            return false;
        }
        RenderTarget adornment = (RenderTarget) obj;
        // All thirteen fields take part in the comparison. hashCode must use the same set of
        // fields, in any order.
        if (bottomBorderColor != adornment.bottomBorderColor) return false;
        if (leftBorderColor != adornment.leftBorderColor) return false;
        if (rightBorderColor != adornment.rightBorderColor) return false;
        if (topBorderColor != adornment.topBorderColor) return false;
        if (backColor != adornment.backColor) return false;
        if (topLineWidth != adornment.topLineWidth) return false;
        if (leftLineWidth != adornment.leftLineWidth) return false;
        if (bottomLineWidth != adornment.bottomLineWidth) return false;
        if (rightLineWidth != adornment.rightLineWidth) return false;
        if (topStyle != adornment.topStyle) return false;
        if (rightStyle != adornment.rightStyle) return false;
        if (leftStyle != adornment.leftStyle) return false;
        if (bottomStyle != adornment.bottomStyle) return false;
        return true;
    }

    /**
     * Computes the hashCode on the basis of all variables of this instance
     *
     * @return the HashCode as an int-value<br>
     * @see #equals
     */
    @Override
    public int hashCode() {
        // Zero means the hash has not been computed yet, so a hash that really computes to 0 is
        // recomputed on every call. The 31-polynomial wraps silently on int overflow. With all
        // fields 0 except rightStyle = 1 and bottomStyle = 2, the result is 31 * 1 + 2 = 33.
        if (hash == 0) {
            hash = 31 * hash + topBorderColor;
            hash = 31 * hash + leftBorderColor;
            hash = 31 * hash + bottomBorderColor;
            hash = 31 * hash + rightBorderColor;
            hash = 31 * hash + backColor;
            hash = 31 * hash + topLineWidth;
            hash = 31 * hash + leftLineWidth;
            hash = 31 * hash + bottomLineWidth;
            hash = 31 * hash + rightLineWidth;
            hash = 31 * hash + leftStyle;
            hash = 31 * hash + topStyle;
            hash = 31 * hash + rightStyle;
            hash = 31 * hash + bottomStyle;
        }
        return hash;
    }

    /**
     * creates a clone of this object and returns it
     *
     * @return the clone of this Adorment
     * @see Object#clone
     */
    public RenderTarget copy() {
        try {
            // super.clone copies every field, including the cached hash. All fields are
            // primitives, so the copy shares no state with this object.
            return (RenderTarget)super.clone();
        } catch (CloneNotSupportedException e) {
            //should never occure
            throw new InternalError();
        }
    }

    /**
     * gets the top border line width
     *
     * @return the top border line width
     */
    public int getTopLineWidth() {
        return this.topLineWidth;
    }

    /**
     * gets the left border line width
     *
     * @return the left border line width
     */
    public int getLeftLineWidth() {
        return this.leftLineWidth;
    }

    /**
     * gets the bottom border line width
     *
     * @return the bottom border line width
     */
    public int getBottomLineWidth() {
        return this.bottomLineWidth;
    }

    /**
     * gets the right border line width
     *
     * @return the right border line width
     */
    public int getRightLineWidth() {
        return this.rightLineWidth;
    }

    /**
     * gets the color value of the top border as an int<br>
     * in RGB-Representation
     *
     * @return the color value of the top border as int in RGB
     */
    public int getTopBorderColor() {
        return this.topBorderColor;
    }

    /**
     * gets the color value of the left border as an int<br>
     * in RGB-Representation
     *
     * @return the color value of the left border as int in RGB
     */
    public int getLeftBorderColor() {
        return this.leftBorderColor;
    }

    /**
     * gets the color value of the bottom border as an int<br>
     * in RGB-Representation
     *
     * @return the color value of the bottom border as int in RGB
     */
    public int getBottomBorderColor() {
        return this.bottomBorderColor;
    }

    /**
     * gets the color value of the right border as an int<br>
     * in RGB-Representation
     *
     * @return the color value of the right border as int in RGB
     */
    public int getRightBorderColor() {
        return this.rightBorderColor;
    }

    /**
     * Returns a simple String representation of this object
     */
    @Override
    public String toString() {
        // The output starts with the header line "Adornment:" and lists background first. Colors
        // print as decimal ints.
        StringBuffer sb = new StringBuffer();
        sb.append("Adornment:\n");
        sb.append("background: ");
        sb.append(backColor);
        sb.append("\n");
        sb.append("topStyle: ");
        sb.append(topStyle);
        sb.append("\n");
        sb.append("leftStyle: ");
        sb.append(leftStyle);
        sb.append("\n");
        sb.append("bottomStyle: ");
        sb.append(bottomStyle);
        sb.append("\n");
        sb.append("rightStyle: ");
        sb.append(rightStyle);
        sb.append("\n");
        sb.append("topLineWidth: ");
        sb.append(topLineWidth);
        sb.append("\n");
        sb.append("leftLineWidth: ");
        sb.append(leftLineWidth);
        sb.append("\n");
        sb.append("bottomLineWidth: ");
        sb.append(bottomLineWidth);
        sb.append("\n");
        sb.append("rightLineWidth: ");
        sb.append(rightLineWidth);
        sb.append("\n");
        sb.append("topBorderColor: ");
        sb.append(topBorderColor);
        sb.append("\n");
        sb.append("leftBorderColor: ");
        sb.append(leftBorderColor);
        sb.append("\n");
        sb.append("bottomBorderColor: ");
        sb.append(bottomBorderColor);
        sb.append("\n");
        sb.append("rightBorderColor: ");
        sb.append(rightBorderColor);
        sb.append("\n");
        return sb.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // This delegates to copy, which turns CloneNotSupportedException into InternalError, so
        // the declared exception is never thrown here.
        return copy();
    }

}
