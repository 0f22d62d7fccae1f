package com.inet.report.renderer.txt;

import com.inet.report.renderer.doc.Adornment;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Helper class for {@link TextRenderer} to collect all borders as line segments.
 *
 */
public class TextLineCollector
{

	/**
	 * A line segment.
	 */
	static final class LineSegment
	{
		private int x1;
		private int y1;
		private int x2;
		private int y2;

		/**
		 * Returns the start x coordinate.
		 *
		 * @return the x1
		 */
		public int getX1()
		{
			return x1;
		}

		/**
		 * Sets the start x coordinate.
		 *
		 * @param x1 the x1 to set
		 */
		public void setX1( int x1 )
		{
			this.x1 = x1;
		}

		/**
		 * Returns the start y coordinate.
		 *
		 * @return the y1
		 */
		public int getY1()
		{
			return y1;
		}

		/**
		 * Sets the start y coordinate.
		 *
		 * @param y1 the y1 to set
		 */
		public void setY1( int y1 )
		{
			this.y1 = y1;
		}

		/**
		 * Returns the end x coordinate.
		 *
		 * @return the x2
		 */
		public int getX2()
		{
			return x2;
		}

		/**
		 * Sets the end x coordinate.
		 *
		 * @param x2 the x2 to set
		 */
		public void setX2( int x2 )
		{
			this.x2 = x2;
		}

		/**
		 * Returns the end y coordinate.
		 *
		 * @return the y2
		 */
		public int getY2()
		{
			return y2;
		}

		/**
		 * Sets the end y coordinate.
		 *
		 * @param y2 the y2 to set
		 */
		public void setY2( int y2 )
		{
			this.y2 = y2;
		}
	}

	private TextOutputWriter writer;
	private TextRenderer layout;

	private int[][] rowGrid;
	private ArrayList<LineSegment> horizontalLines;
	private ArrayList<LineSegment> verticalLines;
	private int[] columnGrid;
	private int charWidth;


	/**
	 * Creates a new instance.
	 *
	 * @param renderer the text renderer
	 */
	TextLineCollector(@Nonnull TextDocumentWriter renderer)
	{
		this.writer = renderer.getWriter();
		this.layout = (TextRenderer)renderer.getLayout();

		rowGrid = writer.getLines();
		verticalLines = writer.getAppliedRanges();
		horizontalLines = writer.getPendingRanges();
		columnGrid = writer.getBlankLine();
		charWidth = writer.getCharWidth();
	}

	/**
	 * Draws a border.
	 *
	 * @param xStart the left x position
	 * @param yStart the top y position
	 * @param xEnd the right x position
	 * @param yEnd the bottom y position
	 * @param adornment the adornment object for the border
	 */
	protected final void drawBorder( int xStart, int yStart, int xEnd, int yEnd, @Nonnull Adornment adornment)
	{
		addLine( xStart, yStart, xStart, yEnd, adornment.getLeftStyle() );
		// The right border sits one character left of xEnd, in the last column inside the box.
		// With charWidth 10 and a box from 0 to 100, the line goes at x=90.
		addLine( xEnd - charWidth, yStart, xEnd - charWidth, yEnd, adornment.getRightStyle() );
		addLine( xStart, yStart, xEnd, yStart, adornment.getTopStyle() );
		addLine( xStart, yEnd, xEnd, yEnd, adornment.getBottomStyle() );
	}
	
	/**
	 * Adds a line.
	 *
	 * @param x1 the start x position
	 * @param y1 the start y position
	 * @param x2 the end x position
	 * @param y2 the end y position
	 * @param style the line style, 0 for no line
	 */
	protected final void addLine( int x1, int y1, int x2, int y2, int style )
	{
		if ( style == 0 )
		{
			return;
		}
		LineSegment line = new LineSegment();
		// Coordinates are stored as grid columns and rows, not as page units.
		line.setX1( layout.toColumn( x1 ) );
		line.setY1( clampRow(y1) );
		line.setX2( layout.toColumn( x2 ) );
		line.setY2( clampRow(y2) );

		if ( line.getX1() == line.getX2() )
		{
			// A vertical line whose column is at or beyond the blank-line width is dropped.
			if ( line.getX1() < columnGrid.length )
			{
				verticalLines.add( line );
			}
		}
		else if ( line.getY1() == line.y2 )
		{
			// keep the horizontal lines sorted by their row
			for ( int i = horizontalLines.size() - 1; i >= 0; i-- )
			{
				LineSegment secondLine = horizontalLines.get( i );
				if ( line.getY1() >= secondLine.getY1() )
				{
					// Insertion goes after the last segment with an equal or smaller row, so
					// segments on the same row keep their arrival order.
					horizontalLines.add( i + 1, line );
					return;
				}
			}
			// This is reached when the list is empty or the new row is above every stored row.
			horizontalLines.add( 0, line );
		}
		// diagonal line is not supported
	}

	private final int clampRow(int row)
	{
		// The row is capped at rowGrid.length, so positions below the grid all map to that one
		// value.
		return Math.min(layout.toRow(row), rowGrid.length);
	}

}
