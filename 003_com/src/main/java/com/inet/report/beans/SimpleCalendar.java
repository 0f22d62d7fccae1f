/*
 * Paints a one-month calendar for the date property, with a title bar showing the month and year,
 * a row of weekday names, and the day numbers laid out in a fixed grid. Each paint call first runs
 * init, which rebuilds the calendar and date formats from the component locale and sets the
 * calendar to date. paint then draws the title and hands off to drawDays for the grid.
 * getWeekDayNames fills weekDayCodes, which drawDays reads right after to find the column of the
 * month's first day. If the component is too short, only the title bar is drawn, holding the
 * long-format date.
 */
package com.inet.report.beans;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * This class draws a simple calendar.
 */
public class SimpleCalendar extends Component {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -689334400531769330L;
	// internal references
	private GregorianCalendar calendar = new GregorianCalendar();
	private SimpleDateFormat headerFormat = new SimpleDateFormat();
	/**
	 * Calendar DAY_OF_WEEK code of each grid column in display order; only valid after
	 * getWeekDayNames has run during the current paint.
	 */
	private int[] weekDayCodes = new int[7];
	private DateFormat titleDateFormat = DateFormat.getDateInstance( DateFormat.LONG );

	private int cellWidth;
	private int cellHeight;
	private Font cellFont;

	// getter/setter access
	private Date date = new Date( System.currentTimeMillis() );
	private Color titleBackground = new Color( 0, 0, 128 );
	private Color titleFontColor = Color.white;
	private Color selectedFontColor = Color.black;
	private Color selectedBackground = Color.orange;
	private float cellFontSize = 12;
	private boolean drawGrid = true;

	// initialize date values
	private void init() {
		Locale locale = null;
		// Component.getLocale throws IllegalComponentStateException when no locale is set and
		// there is no parent; in that case the instances already held are kept.
		try {
			locale = getLocale();
		} catch( Throwable th ) {
			// do nothing
		}

		if( locale != null ) {
			calendar = new GregorianCalendar( locale );
			headerFormat = new SimpleDateFormat( "yyyy", locale );
			titleDateFormat = DateFormat.getDateInstance( DateFormat.LONG, locale );
		}
		// Runs on every paint, so a date changed through setDate shows at the next repaint.
		calendar.setTime( date );
	}

	public void paint( Graphics g ) {
		init();

		int w = getWidth();
		int h = getHeight();

		Font f = getFont();
		cellFont = f.deriveFont( getCellFontSize() );
		// Title bar height is the font size plus 8, so a 12 point font gives 20, and any component
		// shorter than 40 pixels gets the date-only layout.
		int d = (int)f.getSize2D() + 8;

		// if height too small, only draw the date
		if( h < d + 20 ) {
			// background
			g.setColor( getTitleBackground() );
			g.fillRect( 0, 0, w, d );
			// date
			g.setColor( titleFontColor );
			g.setFont( f );
			String date = titleDateFormat.format( calendar.getTime() );
			g.drawString( date, 3, d - verticalCenterOffset( f, d ) );

		} else {
			// normal layout
			Date sd = new Date( calendar.getTimeInMillis() );
			// headerFormat is shared with getWeekDayNames, so its pattern must be set again before
			// each format call.
			headerFormat.applyPattern( "MMMM" );
			String month = headerFormat.format( sd );
			headerFormat.applyPattern( "yyyy" );
			String year = headerFormat.format( sd );

			// background
			g.setColor( getTitleBackground() );
			g.fillRect( 0, 0, w, d );
			// month + year name
			g.setColor( titleFontColor );
			g.setFont( f );
			g.drawString( month, 3, d - verticalCenterOffset( f, d ) );
			// Right-aligns the year with a 3 pixel margin.
			g.drawString( year, w - stringWidth2( f, year ) - 3, d - verticalCenterOffset( f, d ) );

			// draw the day names.
			drawDays( g, d );
		}
	}

	private Color getBackgroundOrWhite() {
		Color c = getBackground();
		if( c == null ) {
			c = Color.white;
		}
		return c;
	}

	/**
	 * Draw the day names (mon, tue, ...) and the day numbers (1 ... 31). Also draw highlight for
	 * the current day.
	 */
	private void drawDays( Graphics g, int d ) {
		// clean background
		g.setColor( getBackgroundOrWhite() );
		g.fillRect( 0, d, getWidth(), getHeight() - d );
		// Seven rows in all: one for the weekday names plus the six week rows from getRowCount.
		int rc = getRowCount() + 1;
		g.setColor( Color.black );

		// draw the day names.
		cellHeight = (getHeight() - d) / rc;
		// Integer division leaves the remainder at the right and bottom; for example, a width of
		// 200 gives cells 28 wide and 4 spare pixels.
		cellWidth = getWidth() / 7;
		String[] weekDayNames = getWeekDayNames();
		// sy is the bottom edge of the current row, and text baselines are placed yOffset above
		// it.
		int sy = d + cellHeight;
		// draw text
		g.setFont( cellFont );
		g.setColor( getForeground() );
		int yOffset = verticalCenterOffset( cellFont, cellHeight );
		for( int i = 0; i < weekDayNames.length; i++ ) {
			int x = i * cellWidth;
			g.drawString( weekDayNames[i], x + horizontalCenterOffset( cellFont, cellWidth, weekDayNames[i] ), sy
					- yOffset );
		}

		sy += cellHeight;

		// get meta data about month.
		Calendar cal = (Calendar)calendar.clone();
		// Works on a clone so the shared calendar keeps its selected day; moving to the 1st yields
		// the weekday on which the month starts and the month's length.
		cal.set( Calendar.DAY_OF_MONTH, 1 );
		int daysMax = cal.getActualMaximum( Calendar.DAY_OF_MONTH );
		int weekDayStart = cal.get( Calendar.DAY_OF_WEEK );
		int currentDay = calendar.get( Calendar.DAY_OF_MONTH );

		// find the start column in the grid
		int row = 0;
		int col = 0;
		// col becomes the index of the matching weekday; with Monday as the first day of the week
		// and a month starting on a Wednesday, col ends at 2.
		for( int i = 0; i < weekDayCodes.length; i++ ) {
			if( weekDayCodes[i] == weekDayStart ) {
				break;
			}
			col++;
		}

		// draw days
		for( int i = 0; i < daysMax; i++ ) {
			int day = i + 1;
			// draw highlight
			if( currentDay == day ) {
				g.setColor( getSelectedBackground() );
				// sy points at the bottom of week row 0, so row - 1 gives the top of the current
				// row; the extra pixel covers the grid lines.
				g.fillRect( cellWidth * col, sy + cellHeight * (row - 1), cellWidth + 1, cellHeight + 1 );
				g.setColor( getSelectedFontColor() );
			} else {
				g.setColor( getForeground() );
			}
			// draw text
			String text = "" + day;
			g.drawString( text, cellWidth * col + horizontalCenterOffset( cellFont, cellWidth, text ), sy + cellHeight * row - yOffset );
			// next
			col++;
			// After the seventh column, wrap to the next row; a 31-day month starting in the last
			// column still ends in row 5, within six rows.
			col = col % 7;
			if( col == 0 ) {
				row++; // new row
			}
		}

		// draw grid
		sy -= cellHeight + cellHeight; // reset to grid start position
		// sy now equals d again, the top of the weekday row, so the horizontal lines fall at the
		// top of each of the seven rows.
		if( isDrawGrid() ) {
			for( int i = 0; i < rc; i++ ) {
				g.drawLine( 0, sy + i * cellHeight, getWidth() - 1, sy + i * cellHeight );
			}
			for( int i = 1; i < 7; i++ ) {
				g.drawLine( i * cellWidth, sy, i * cellWidth, getHeight() - 1 );
			}
			// borders to be complete
			g.drawLine( getWidth() - 1, 0, getWidth() - 1, getHeight() - 1 );
			// These borders frame the whole component, including the title bar.
			g.drawLine( 0, 0, 0, getHeight() - 1 );
			g.drawLine( 0, 0, getWidth() - 1, 0 );
			g.drawLine( 0, getHeight() - 1, getWidth() - 1, getHeight() - 1 );
		}
	}

	// center y offset for text
	private int verticalCenterOffset( Font f, int height ) {
		// Uses three quarters of the point size as the text height; for a 12 point font and a 20
		// pixel cell, this gives 9 and an offset of 5 above the bottom edge.
		int fontHeight = (int)f.getSize2D();
		fontHeight = fontHeight - (fontHeight / 4);
		if( fontHeight > height ) {
			return 0;
		}
		return (height - fontHeight) / 2;
	}

	// center x offset for text
	private int horizontalCenterOffset( Font f, int width, String text ) {
		int w = stringWidth2( f, text );
		if( w > width ) {
			return 0;
		}
		// For example, a 28 pixel cell and 14 pixel text give (28 - 14) / 2 + 1 = 8; text wider
		// than the cell starts at the left edge.
		return (width - w) / 2 + 1;
	}

	private int stringWidth2( Font f, String s ) {
		FontMetrics fm = getFontMetrics( f );
		return fm.stringWidth( s );
	}

	// returns the names of the days of week. First one is always the start of the week based on the Locale.
	private String[] getWeekDayNames() {
		String[] ret = new String[7];
		// The first name follows the calendar locale's first day of the week, and the days after
		// it come by adding one day at a time.
		int firstDayOfWeek = calendar.getFirstDayOfWeek();
		Calendar cal = (Calendar)calendar.clone();
		cal.set( Calendar.DAY_OF_WEEK, firstDayOfWeek );
		for( int i = 0; i < 7; i++ ) {
			headerFormat.applyPattern( "EEE" );
			ret[i] = headerFormat.format( cal.getTime() );
			weekDayCodes[i] = cal.get( Calendar.DAY_OF_WEEK );
			cal.add( Calendar.DAY_OF_WEEK, 1 );
		}
		return ret;
	}

	// row count of a month is never more than 6. Therefore use 6 as fixed.
	private int getRowCount() {
		// The grid always has six week rows, so months that need four or five leave empty rows at
		// the bottom.
		return 6;
	}

	// Getter / Setter

	public float getCellFontSize() {
		return cellFontSize;
	}

	/**
	 * None of the setters calls repaint; new values take effect at the next paint.
	 */
	public void setCellFontSize( float cellFontSize ) {
		this.cellFontSize = cellFontSize;
	}

	public Color getTitleBackground() {
		return titleBackground;
	}

	public void setTitleBackground( Color headerBackground ) {
		this.titleBackground = headerBackground;
	}

	public boolean isDrawGrid() {
		return drawGrid;
	}

	public void setDrawGrid( boolean drawGrid ) {
		this.drawGrid = drawGrid;
	}

	public Color getSelectedBackground() {
		return selectedBackground;
	}

	public void setSelectedBackground( Color todayBackground ) {
		this.selectedBackground = todayBackground;
	}

	public Color getSelectedFontColor() {
		return selectedFontColor;
	}

	public void setSelectedFontColor( Color todayFontColor ) {
		this.selectedFontColor = todayFontColor;
	}

	public Date getDate() {
		return date;
	}

	public void setDate( Date date ) {
		this.date = date;
	}

	public Color getTitleFontColor() {
		return titleFontColor;
	}

	public void setTitleFontColor( Color headerFontColor ) {
		this.titleFontColor = headerFontColor;
	}
}
