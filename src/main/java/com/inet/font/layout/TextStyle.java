package com.inet.font.layout;

import java.io.Serializable;

/**
 * A text style.
 */
public class TextStyle implements Serializable {


    private final int color;

    private final int style;

    private final AbstractFontLayout layout;


	/**
	 * The flag bits of style are read by isBold (1), isItalic (2), isUnderline (4) and isStrikeout
	 * (8).
	 */
	public TextStyle( AbstractFontLayout layout, int color, int style )
    {
        this.layout = layout;
        this.color = color;
        this.style = style;
    }


    /**
     * test if given data are equal
     * @param layout layout style
     * @param color the color argb
     * @param padding the padding for which the text is drawn
     * @param type the drawing type
     * @return true for equals
     */
    public final boolean matches( AbstractFontLayout layout, int color, int padding, int type )
    {
        // Compares the layout by identity, not equals(), and checks the style against type;
        // padding does not take part in the match.
        return this.layout == layout
            && this.color == color && this.style == type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean equals( Object obj )
    {
        if( obj == this )
            {
                return true;
            }
        else if( obj instanceof TextStyle )
        {
            TextStyle ts = (TextStyle)obj;
            // Uses layout.equals, so two distinct but equal layouts compare equal here while
            // matches() would reject them.
            return ts.layout.equals( this.layout ) && ts.color == this.color && ts.style == this.style;
        }
        else
        {
            return false;
        }
    }

    @Override
    public final int hashCode()
    {
        // Consistent with equals because it relies on the layout's hashCode and equal layouts give
        // equal hashes.
        return color ^ style ^ layout.hashCode();
    }

    public final AbstractFontLayout getLayout()
    {
		return layout;
	}

	public final int getStyle()
	{
		return style;
	}

	public final int getColor()
	{
		return color;
	}

	public final boolean isStrikeout()
	{
		return (style & 8) > 0;
	}

	public final boolean isUnderline()
	{
		return (style & 4) > 0;
	}

	public final boolean isItalic()
	{
		return (style & 2) > 0;
	}

	public final boolean isBold()
	{
		return (style & 1) > 0;
	}
}
