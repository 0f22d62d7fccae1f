package com.inet.viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;

/**
 * Icon which paints a close cross in front of an optional document icon.
 */
class CrossIcon implements Icon
{
    /** last painted x position */
    private int lastX;

    /** last painted y position */
    private int lastY;
    
    /** Width of the current icon */
    private int width;
    
    /** Height of the current icon */
    private int height;

    /** Icon of the shown document */
    private Icon icon;
    
    /** Border style of the cross: 0 = no cross, 2 = pressed, 3 = raised, otherwise a plain cross */
    int borderStyle = 1;

    boolean visible = true;

    /**
     * Creates new CrossIcon
     * 
     * @param icon  Icon of the shown document
     */
    public CrossIcon( Icon icon, boolean visible )
    {
    	this.icon = icon;
    	width = 16;
    	height = 16;
    	this.visible = visible;
    }

    /**
     * Paint the icon and the cross button using passed graphic context g.
     */
    public void paintIcon( Component c, Graphics g, int x, int y )
    {
    	if( !visible )
    	{
    		return;
    	}
    	lastX = x;
    	lastY = y;
    	Color bColor = g.getColor();
    	y += 2;
    	if( borderStyle == 2 )
        {
        	g.setColor( Color.gray );
        	g.drawLine( x, y, x + 15, y );
    		g.drawLine( x, y, x, y + 15 );
    		g.setColor( Color.darkGray );
    		g.drawLine( x + 1, y + 1, x + 14, y + 1 );
    		g.drawLine( x + 1, y + 1, x + 1, y + 14 );
    		g.setColor( Color.white );
    		g.drawLine( x + 1, y + 15, x + 14, y + 15 );
    		g.drawLine( x + 2, y + 14, x + 14, y + 14 );
    		g.drawLine( x + 15, y + 1, x + 15, y + 15 );
    		g.drawLine( x + 14, y + 2, x + 14, y + 15 );
    		g.setColor( Color.black );
    		x++;
    		y++;
        }
    	else if( borderStyle == 3 )
        {
    		g.setColor( Color.white );
    		g.drawLine( x, y, x + 15, y );
    		g.drawLine( x, y, x, y + 14 );
    		g.drawLine( x + 1, y + 1, x + 14, y + 1 );
    		g.drawLine( x + 1, y + 1, x + 1, y + 14 );
    		
    		g.setColor( Color.darkGray );
    		g.drawLine( x, y + 15, x + 15, y + 15 );
    		g.drawLine( x + 15, y, x + 15, y + 15 );
    		
    		g.setColor( Color.gray );
    		g.drawLine( x + 1, y + 14, x + 14, y + 14 );
    		g.drawLine( x + 14, y + 1, x + 14, y + 14 );
    		g.setColor( Color.black );
        }
    	else if( borderStyle == 0 )
        {
    		g.setColor( bColor );
    		return;
        }
    	// draw the cross
    	x++;
    	g.drawLine( x + 3, y + 3, x + 10, y + 10 );
    	g.drawLine( x + 3, y + 4, x + 9, y + 10 );
    	g.drawLine( x + 4, y + 3, x + 10, y + 9 );
    	g.drawLine( x + 10, y + 3, x + 3, y + 10 );
    	g.drawLine( x + 10, y + 4, x + 4, y + 10 );
    	g.drawLine( x + 9, y + 3, x + 3, y + 9 );
    	g.drawRect( x + 9, y + 3, 1, 1 );
    	g.setColor( bColor );
        if( icon != null )
        {
            icon.paintIcon( c, g, x + width, y );
        }
    }

    public int getIconWidth()
    {
        return width + ( icon != null ? icon.getIconWidth() : 0 );
    }

    public int getIconHeight()
    {
        return height;
    }

    /**
     * Get the bounds of the cross icon
     * @return  the bounds of the cross icon
     */
    public Rectangle getBounds()
    {
    	return new Rectangle( lastX, lastY, width, height );
    }
    
}
