package com.inet.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A FlowLayout whose minimumLayoutSize and preferredLayoutSize calculations cause wrapping.
 * 
 * In addition:
 * <ul>
 * <li> Overall container min/preferred size calculations take the width of container borders (insets) into account
 * </ul>
 */
public class WrapFlowLayout extends FlowLayout
{

	/**
	 * Construct a default, left aligned, layout with vgap and hgap = 0.
	 */
	public WrapFlowLayout()
	{
		this( FlowLayout.LEFT, 0, 0 );
	}

	/**
	 * Construct a new layout with the specified alignment, hgap and vgap.
	 */
	public WrapFlowLayout( int alignment, int hgap, int vgap )
	{
		super( alignment, hgap, vgap );
	}

	/**
	 * Calls minimumLayoutSize
	 */
	public Dimension preferredLayoutSize( Container target )
	{
		return minimumLayoutSize( target );
	}

	/**
	 * Returns the minimum dimensions needed to layout the components contained in the specified target container,
	 * wrapping the components at the current width of the target container.
	 */
	public Dimension minimumLayoutSize( Container target )
	{
		synchronized( target.getTreeLock() )
		{
			Insets insets = target.getInsets();
			int maxwidth = target.getWidth() - ( insets.left + insets.right + getHgap() * 2 );
			int nmembers = target.getComponentCount();
			int y = insets.top + getVgap();
			int rowheight = 0;
			int rowwidth = 0;

			for( int i = 0; i < nmembers; i++ )
			{
				Component member = target.getComponent( i );
				if( member.isVisible() )
				{
					Dimension d = member.getPreferredSize();
					member.setSize( d.width, d.height );

					if( ( rowwidth != 0 ) && ( rowwidth + d.width > maxwidth ) )
					{
						rowwidth = d.width;
						y += getVgap() + rowheight;
						rowheight = d.height;
					}
					else
					{
						if( rowwidth > 0 )
						{
							rowwidth += getHgap();
						}
						rowwidth += d.width;
						rowheight = Math.max( rowheight, d.height );
					}
				}
			}

			return new Dimension( maxwidth, y + rowheight + getVgap() + insets.bottom );
		}
	}
}
