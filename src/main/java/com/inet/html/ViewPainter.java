/*
 * Paints into a Graphics within a given shape, returns a boolean result, and can be cloned.
 */
package com.inet.html;

import java.awt.Graphics;
import java.awt.Shape;

public interface ViewPainter extends Cloneable
{

    public boolean paint( Graphics g, Shape shape );

    public Object clone() throws CloneNotSupportedException;
}
