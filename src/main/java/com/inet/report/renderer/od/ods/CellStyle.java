/*
 * Represents the four border lines and optional shadow of a cell as value objects and hands out
 * shared instances. Each factory (create and the with* methods) builds a new CellStyle and passes
 * it through intern, which returns an equal cached instance while one is still alive. The with*
 * methods copy the other sides and the shadow from a base style, or start from empty lines and no
 * shadow when the base is null, and then replace one part. BorderLine carries type, color and
 * width, getSize turns these into a thickness, and fromMode maps numeric mode codes to border
 * types.
 */
package com.inet.report.renderer.od.ods;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable border rectangle of a cell with an optional shadow.
 */
class CellStyle
{
    /**
     * Immutable triple of type, color and width compared by all three, so lines built from the
     * same values are equal and let equal CellStyles be shared by intern.
     */
    static class BorderLine
    {
        private final BorderType style; //style
        private final int color; //color
        private final int lineWidth; //linewidth
        
        /**
         * This border line represents no border
         */
        static final BorderLine EMPTY = new BorderLine(BorderType.NONE, 0, 0);

        BorderLine(BorderType style, int color, int lineWidth )
        {
            this.style = style;
            this.color = color;
            this.lineWidth = lineWidth;
        }
        
        /**
         * @return size of this border line
         */
        int getSize()
        {
            // A double line counts as three widths, e.g. width 15 gives 45; NONE gives 0 whatever
            // width is stored.
            int size = 0;
            if( this.style == BorderType.SINGLE || this.style == BorderType.DOTTED || this.style == BorderType.DASHED )
            {
                size = this.lineWidth;
            }
            else if( this.style == BorderType.DOUBLE )
            {
                size = 3 * this.lineWidth;
            }
            return size;
        }

        /**
         * @return the style
         */
        BorderType getStyle()
        {
            return this.style;
        }

        /**
         * @return the color
         */
        int getColor()
        {
            return this.color;
        }

        /**
         * @return the lineWidth
         */
        int getLineWidth()
        {
            return this.lineWidth;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            // Combines the same three fields that equals compares.
            final int prime = 31;
            int result = 1;
            result = prime * result + this.color;
            result = prime * result + ( ( this.style == null ) ? 0 : this.style.hashCode() );
            result = prime * result + this.lineWidth;
            return result;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
            {
                return true;
            }
            if( obj == null )
            {
                return false;
            }
            if( getClass() != obj.getClass() )
            {
                return false;
            }
            BorderLine other = ( BorderLine ) obj;
            if( this.color != other.color )
            {
                return false;
            }
            if( this.style != other.style )
            {
                return false;
            }
            if( this.lineWidth != other.lineWidth )
            {
                return false;
            }
            return true;
        }
        
    }
    
    /**
     * NONE is the type of BorderLine.EMPTY and is skipped by CellAlignment.writeBorders; fromMode
     * never returns it.
     */
    enum BorderType
    {
        NONE,
        SINGLE,
        DOUBLE,
        DOTTED,
        DASHED;
    }
    
    /**
     * style that represents no border rectangle
     */
    static final CellStyle EMPTY = new CellStyle( BorderLine.EMPTY, BorderLine.EMPTY, BorderLine.EMPTY, BorderLine.EMPTY, false, 0 );

    // map for interning border styles
    private static final Map<CellStyle, WeakReference<CellStyle>> INTERN_CACHE = Collections.synchronizedMap( new WeakHashMap<CellStyle, WeakReference<CellStyle>>() );
    
    /**
     * The with* methods fill sides they do not copy with BorderLine.EMPTY rather than null; the
     * null checks in equals and hashCode only matter for other construction.
     */
    private final BorderLine top; //top
    private final BorderLine bottom; //bottom
    private final BorderLine left; //left
    private final BorderLine right; //right
    private final boolean shadow; //shadow
    private final int shadowColor; //shadow-color

    /**
     * Private, so instances come only from EMPTY and the interning factories.
     */
    private CellStyle( BorderLine top, BorderLine bottom, BorderLine left, BorderLine right, boolean shadow, int shadowColor )
    {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.shadow = shadow;
        this.shadowColor = shadowColor;
    }
    
    /**
     * Returns a shared instance equal to the given style, registering the given one if none is cached.
     */
    @Nonnull
    private static CellStyle intern( @Nonnull CellStyle borderStyle )
    {
        // The map holds keys weakly and its values as WeakReferences, so the cached style does not
        // keep its own entry alive; once no caller holds it, the entry can disappear.
        WeakReference<CellStyle> weak = INTERN_CACHE.get( borderStyle );
        if( weak != null )
        {
            // The referent may already be cleared while the entry is still present; in that case
            // the given style replaces it below.
            CellStyle cache = weak.get();
            if( cache != null )
            {
                return cache;
            }
        }
        // Registered under itself, so the first instance of a value becomes the shared one for
        // later equal requests.
        INTERN_CACHE.put( borderStyle, new WeakReference<CellStyle>( borderStyle ) );
        return borderStyle;
    }

    @Nonnull
    static CellStyle create( @Nonnull BorderLine top, @Nonnull BorderLine bottom, @Nonnull BorderLine left, @Nonnull BorderLine right, boolean shadow, int shadowColor )
    {
        // An all-EMPTY call is not sure to return CellStyle.EMPTY itself, because EMPTY is never
        // put into the cache.
        return intern( new CellStyle( top, bottom, left, right, shadow, shadowColor ) );
    }

    @Nonnull
    static CellStyle withTop( @Nullable CellStyle borderStyle, BorderType style, int color, int lineWidth )
    {
        BorderLine cur = new BorderLine( style, color, lineWidth );
        // A null base acts like a style with empty sides and no shadow, e.g. withTop(null, SINGLE,
        // c, w) yields only a top line.
        if( borderStyle == null )
        {
            return intern( new CellStyle( cur, BorderLine.EMPTY, BorderLine.EMPTY, BorderLine.EMPTY, false, 0 ) );
        }
        else
        {
            // The other three sides and both shadow settings are copied from the base, which
            // itself stays unchanged.
            return intern( new CellStyle( cur, borderStyle.bottom, borderStyle.left, borderStyle.right, borderStyle.shadow, borderStyle.shadowColor ) );
        }
    }

    @Nonnull
    static CellStyle withBottom( @Nullable CellStyle borderStyle, BorderType style, int color, int lineWidth )
    {
        // Mirrors withTop but replaces only the bottom side.
        BorderLine cur = new BorderLine( style, color, lineWidth );
        if( borderStyle == null )
        {
            return intern( new CellStyle( BorderLine.EMPTY, cur, BorderLine.EMPTY, BorderLine.EMPTY, false, 0 ) );
        }
        else
        {
            return intern( new CellStyle( borderStyle.top, cur, borderStyle.left, borderStyle.right, borderStyle.shadow, borderStyle.shadowColor ) );
        }
    }

    @Nonnull
    static CellStyle withLeft( @Nullable CellStyle borderStyle, BorderType style, int color, int lineWidth )
    {
        // Mirrors withTop but replaces only the left side.
        BorderLine cur = new BorderLine( style, color, lineWidth );
        if( borderStyle == null )
        {
            return intern( new CellStyle( BorderLine.EMPTY, BorderLine.EMPTY, cur, BorderLine.EMPTY, false, 0 ) );
        }
        else
        {
            return intern( new CellStyle( borderStyle.top, borderStyle.bottom, cur, borderStyle.right, borderStyle.shadow, borderStyle.shadowColor ) );
        }
    }

    @Nonnull
    static CellStyle withRight( @Nullable CellStyle borderStyle, BorderType style, int color, int lineWidth )
    {
        // Mirrors withTop but replaces only the right side.
        BorderLine cur = new BorderLine( style, color, lineWidth );
        if( borderStyle == null )
        {
            return intern( new CellStyle( BorderLine.EMPTY, BorderLine.EMPTY, BorderLine.EMPTY, cur, false, 0 ) );
        }
        else
        {
            return intern( new CellStyle( borderStyle.top, borderStyle.bottom, borderStyle.left, cur, borderStyle.shadow, borderStyle.shadowColor ) );
        }
    }

    @Nonnull
    static CellStyle withShadow( @Nullable CellStyle borderStyle, boolean shadow, int shadowColor )
    {
        // Keeps all four sides and replaces both the shadow flag and its color; with the flag
        // false the color is still stored and compared, so styles differing only in that color are
        // not shared.
        if( borderStyle == null )
        {
            return intern( new CellStyle( BorderLine.EMPTY, BorderLine.EMPTY, BorderLine.EMPTY, BorderLine.EMPTY, shadow, shadowColor ) );
        }
        else
        {
            return intern( new CellStyle( borderStyle.top, borderStyle.bottom, borderStyle.left, borderStyle.right, shadow, shadowColor ) );
        }
    }
    
    /**
     * @return the top
     */
    BorderLine getTop()
    {
        return this.top;
    }

    /**
     * @return the bottom
     */
    BorderLine getBottom()
    {
        return this.bottom;
    }

    /**
     * @return the left
     */
    BorderLine getLeft()
    {
        return this.left;
    }

    /**
     * @return the right
     */
    BorderLine getRight()
    {
        return this.right;
    }

    /**
     * @return the shadow
     */
    boolean hasShadow()
    {
        return this.shadow;
    }

    /**
     * @return the shadowColor
     */
    int getShadowColor()
    {
        return this.shadowColor;
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( this.bottom == null ) ? 0 : this.bottom.hashCode() );
        result = prime * result + ( ( this.left == null ) ? 0 : this.left.hashCode() );
        result = prime * result + ( ( this.right == null ) ? 0 : this.right.hashCode() );
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + ( this.shadow ? 1231 : 1237 );
        result = prime * result + ( ( this.top == null ) ? 0 : this.top.hashCode() );
        result = prime * result + this.shadowColor;
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Value equality over all four sides, the shadow flag and the shadow color; intern relies
        // on this to find an existing instance.
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        CellStyle other = ( CellStyle ) obj;
        if( this.bottom == null )
        {
            if( other.bottom != null )
            {
                return false;
            }
        }
        else if( !this.bottom.equals( other.bottom ) )
        {
            return false;
        }
        if( this.left == null )
        {
            if( other.left != null )
            {
                return false;
            }
        }
        else if( !this.left.equals( other.left ) )
        {
            return false;
        }
        if( this.right == null )
        {
            if( other.right != null )
            {
                return false;
            }
        }
        else if( !this.right.equals( other.right ) )
        {
            return false;
        }
        if( this.shadow != other.shadow )
        {
            return false;
        }
        if( this.top == null )
        {
            if( other.top != null )
            {
                return false;
            }
        }
        else if( !this.top.equals( other.top ) )
        {
            return false;
        }
        if( this.shadowColor != other.shadowColor )
        {
            return false;
        }
        return true;
    }

    /**
     * Maps a border mode number to a border type.
     * 
     * @param modeNumber the border mode number
     * @return the matching border type
     */
    static BorderType fromMode( int modeNumber )
    {
        // Codes 1 to 4 give SINGLE, DOUBLE, DASHED and DOTTED in that order; any other value,
        // including 0, throws IllegalArgumentException, so no code yields NONE.
        switch( modeNumber )
        {
            case 1:
                return BorderType.SINGLE;
            case 2:
                return BorderType.DOUBLE;
            case 3:
                return BorderType.DASHED;
            case 4:
                return BorderType.DOTTED;
            default:
                throw new IllegalArgumentException( "Border mode " + modeNumber + " is unknown!" );
        }
    }
}
