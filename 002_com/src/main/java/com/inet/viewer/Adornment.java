/*
 * Holds the frame settings of a rectangle as package-visible int fields: a style for each of the
 * four sides, a line width, an ellipse width and height, and a shadow value. One constructor sets
 * all eight fields and the other leaves them at zero; toString lists the fields and ends with a
 * newline.
 */
package com.inet.viewer;

/**
 * The Adornment describes the frame around a rectangle.
 */
class Adornment
{
	int leftStyle, rightStyle, topStyle, bottomStyle, lineWidth, ellipseWidth, ellipseHeight, shadow;

	Adornment()
	{
	}

	Adornment( int leftStyle, int rightStyle, int topStyle, int bottomStyle, int lineWidth, int ellipseWidth,
				int ellipseHeight, int shadow )
	{
		this.leftStyle = leftStyle;
		this.rightStyle = rightStyle;
		this.topStyle = topStyle;
		this.bottomStyle = bottomStyle;
		this.lineWidth = lineWidth;
		this.ellipseWidth = ellipseWidth;
		this.ellipseHeight = ellipseHeight;
		this.shadow = shadow;
	}

	@Override
	public String toString()
	{
		return "Adornment [leftStyle=" + leftStyle + ", rightStyle=" + rightStyle + ", topStyle=" + topStyle
			+ ", bottomStyle=" + bottomStyle + ", lineWidth=" + lineWidth + ", ellipseWidth=" + ellipseWidth
			+ ", ellipseHeight=" + ellipseHeight + ", shadow=" + shadow + "]\n";
	}

}
