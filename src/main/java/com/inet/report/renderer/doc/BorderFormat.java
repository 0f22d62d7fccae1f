package com.inet.report.renderer.doc;

import com.inet.report.util.ColorUtil;

/**
 * Value object for a border and background. The constructor normalizes the inputs, so formats that
 * render alike compare equal.
 */
public class BorderFormat
    {
        /**
         * Empty style values
         */
        public static final int DEFAULT_STYLE_NONE = 0;

        /**
         * Empty width
         */
        public static final int DEFAULT_LINE_WIDTH = 0;

        /**
         * Empty color
         */
        public static final int DEFAULT_COLOR_NONE = -1;

        /**
         * Empty rounding
         */
        public static final int DEFAULT_ROUNDING_NONE = 0;

        private int topStyle;

        private int leftStyle;

        private int bottomStyle;

        private int rightStyle;

        private int lineWidth;

        private int borderColor;

        private int backColor;

        private boolean borderVisible;

        private int rounding;

        private int[] values;

        private int hash;

        /**
         * @param topStyle the top line style
         * @param leftStyle the left line style
         * @param bottomStyle the bottom line style
         * @param rightStyle the right line style
         * @param lineWidth the line width
         * @param borderColor the border color
         * @param backColor the background color
         * @param borderVisible whether the border is visible
         * @param rounding the rounding
         */
        public BorderFormat( int topStyle, int leftStyle, int bottomStyle, int rightStyle, int lineWidth,
                             int borderColor, int backColor, boolean borderVisible, int rounding )
        {
            // All normalizing happens in initialize, so both constructors produce the same
            // canonical values.
            initialize( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, borderColor, backColor, borderVisible,
                        rounding );
        }

        /**
         * Simple constructor with only the backgoundColor, the other attributes were set to default.
         * 
         * @param backColor
         *            the backgroundColor
         */
        public BorderFormat( int backColor )
        {
            // Border color -1 and line width 0 make initialize drop all lines, leaving only the
            // background.
            this( DEFAULT_STYLE_NONE, DEFAULT_STYLE_NONE, DEFAULT_STYLE_NONE, DEFAULT_STYLE_NONE, DEFAULT_LINE_WIDTH,
                  DEFAULT_COLOR_NONE, backColor, false, DEFAULT_ROUNDING_NONE );
        }

        /**
         * @return the topStyle
         */
        public int getTopStyle()
        {
            return topStyle;
        }

        /**
         * @return the leftStyle
         */
        public int getLeftStyle()
        {
            return leftStyle;
        }

        /**
         * @return the bottomStyle
         */
        public int getBottomStyle()
        {
            return bottomStyle;
        }

        /**
         * @return the rightStyle
         */
        public int getRightStyle()
        {
            return rightStyle;
        }

        /**
         * @return the lineWidth
         */
        public int getLineWidth()
        {
            return lineWidth;
        }

        /**
         * @return the borderColor
         */
        public int getBorderColor()
        {
            return borderColor;
        }

        /**
         * @return the backColor
         */
        public int getBackColor()
        {
            return backColor;
        }

        /**
         * @return the borderVisible
         */
        public boolean isBorderVisible()
        {
            return borderVisible;
        }

        /**
         * @return the rounding
         */
        public int getRounding()
        {
            return rounding;
        }

        private void initialize( int topStyle, int leftStyle, int bottomStyle, int rightStyle, int lineWidth,
                                 int borderColor, int backColor, boolean borderVisible, int rounding )
        {
            int alpha = ColorUtil.getTransparency( borderColor );
            boolean hasBorder = true;
            // A zero alpha on the border color or a zero line width removes every line style. For
            // example, lineWidth 0 with top style 1 stores top style 0.
            if( alpha == 0 || lineWidth == 0 )
            {
                hasBorder = false;
            }

            // line styles
            int left = hasBorder ? leftStyle : DEFAULT_STYLE_NONE;
            int right = hasBorder ? rightStyle : DEFAULT_STYLE_NONE;
            int top = hasBorder ? topStyle : DEFAULT_STYLE_NONE;
            int bottom = hasBorder ? bottomStyle : DEFAULT_STYLE_NONE;

            // a transparent border is never visible
            boolean visible = alpha != 0 ? borderVisible : false;

            // has at least one line
            boolean hasLines = left != 0 || right != 0 || top != 0 || bottom != 0;

            // Without lines the width is always reset to 0. The color is kept only while the
            // border stays visible.
            if( !hasLines )
            {
                // no lines
                lineWidth = DEFAULT_LINE_WIDTH;
                if( !visible )
                {
                    borderColor = DEFAULT_COLOR_NONE;
                    ColorUtil.getTransparency( borderColor );
                }
            }

            // Back color
            boolean hasBackColor = true;
            if( ColorUtil.getTransparency( backColor ) == 0 )
            {
                hasBackColor = false;
            }

            // Any fully transparent background becomes -1, so transparent colors with different
            // RGB parts compare equal.
            if( !hasBackColor )
            {
                backColor = DEFAULT_COLOR_NONE;
            }

            // Rounding
            int rounding2 = rounding;
            // Rounding only matters if something is drawn. Otherwise it is reset, so that
            // invisible formats compare equal.
            if( !( hasLines || visible || hasBackColor ) )
            {
                rounding2 = DEFAULT_ROUNDING_NONE;
            }

            // adjust values
            this.borderColor = borderColor;
            this.backColor = backColor;
            this.lineWidth = lineWidth;
            this.rounding = rounding2;

            // set styles
            this.leftStyle = left;
            this.topStyle = top;
            this.rightStyle = right;
            this.bottomStyle = bottom;

            this.borderVisible = visible;

            // Must run after every field is assigned, because equals and hashCode read only the
            // packed array.
            packValues();
        }

        private void packValues()
        {
            // The order here fixes the order used by equals and hashCode, and every instance packs
            // exactly 9 entries.
            values = new int[9];
            hash = 0;
            values[0] = borderColor;
            values[1] = backColor;
            values[2] = lineWidth;
            values[3] = rounding;

            values[4] = leftStyle;
            values[5] = topStyle;
            values[6] = rightStyle;
            values[7] = bottomStyle;

            values[8] = borderVisible ? 1 : 0;
        }

        private int[] getValues()
        {
            return values;
        }
        
        /**
         * Return whether this and the given BorderFormat objects are the same i.e. have the same values.
         * 
         * @param other the other BorderFormat object to compare with.
         * @return whether the given object is equal to this object.
         */
        @Override
        public boolean equals( Object other )
        {
            if( other == this )
            {
                return true;
            }
            if( !( other instanceof BorderFormat ) )
            {
                return false;
            }
            BorderFormat o = (BorderFormat)other;
            int[] otherValues = o.getValues();
            // Both arrays always hold 9 entries, so indexing the other array by this array's
            // length cannot overrun.
            for( int i = 0; i < values.length; i++ )
            {
                if( otherValues[i] != values[i] )
                {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Get a hash code for this BorderFormat object.
         * 
         * @return a hash code for this BorderFormat object.
         */
        @Override
        public int hashCode()
        {
            // 0 marks "not yet computed". A format whose values hash to 0 is recomputed on every
            // call, with the same result.
            if( hash == 0 ) 
            {
                // Build a hash from the values and cache it
                for( int i = 0; i < values.length; i++ )
                {
                    int v = values[i];
                    // Standard 31-multiplier polynomial over the packed values, so the same values
                    // always give the same hash.
                    hash = 31 * hash + v;
                }
            }
            return hash;
        }
        
        /**
         * Get a line style for one of the borders of this border
         * 
         * @param topOrRight true if the top style is wanted, false for the left style
         * @return top line style if true is given, else left style
         */
        public int getStyle( boolean topOrRight )
        {
            return topOrRight ?  topStyle : leftStyle;
        }

        /**
         * @param topStyle the topStyle to set
         */
        public void setTopStyle( int topStyle )
        {
            this.topStyle = topStyle;
            packValues();
        }

       /**
         * @param rightStyle the right line style to set
         */
        public void setRightStyle( int rightStyle )
        {
            this.rightStyle = rightStyle;
            packValues();
        }
        
        /**
         * @param bottomStyle the bottomStyle to set
         */
        public void setBottomStyle( int bottomStyle )
        {
            this.bottomStyle = bottomStyle;
            packValues();
        }

        /**
         * @param leftStyle the leftStyle to set
         */
        public void setLeftStyle( int leftStyle )
        {
            this.leftStyle = leftStyle;
            packValues();
        }

    }
