package com.inet.report.beans;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A Calendar bean which shows a single month.
 */
public class SimpleCalendar extends Component
{
    private static final long serialVersionUID = -689334400531769330L;

    /**
     * The calendar which holds the currently shown time
     */
    private GregorianCalendar calendar = new GregorianCalendar();

    /**
     * Formatter for the month and year strings
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat();

    /**
     * Storage for the week day codes, which might change order depending on locale
     */
    private int[] WEEK_DAY_CODES = new int[7];

    /**
     * Formatter for the date shown in the title if there is not enough space for the month view
     */
    private DateFormat shortDateFormatter = DateFormat.getDateInstance( DateFormat.LONG );

    private int gridWidth, gridHeight;

    private Font gridFont;

    /**
     * Date to show
     */
    private Date date = new Date( System.currentTimeMillis() );

    /**
     * Background color of the title
     */
    private Color titleBackground = new Color( 0, 0, 128 );

    /**
     * Font color of the title
     */
    private Color titleFontColor = Color.white;

    /**
     * Font color of the selected date
     */
    private Color selectedFontColor = Color.black;

    /**
     * Background color of the selected date
     */
    private Color selectedBackground = Color.orange;

    /**
     * Font size of the days
     */
    private float cellFontSize = 12;

    /**
     * True if the grid should be drawn
     */
    private boolean drawGrid = true;

    /**
     * Initializes the calendar and the formatters with the locale and the date to show
     */
    private void init()
    {
        Locale locale = null;
        try {
            // getLocale throws when the component has no locale and no parent to inherit one from,
            // so a failure falls back to the default-locale formatters set at construction.
            locale = getLocale();
        } catch( Throwable e ) { //NOSONAR
            // ignore
        }
        if( locale != null ) {
            // Formatters and calendar are rebuilt on every paint so a locale change shows up on
            // the next repaint, including the first day of the week.
            calendar = new GregorianCalendar( locale );
            dateFormat = new SimpleDateFormat( "yyyy", locale );
            shortDateFormatter = DateFormat.getDateInstance( DateFormat.LONG, locale );
        }
        // The calendar is reset from the date property each time, so setDate takes effect on the
        // next paint without any other call.
        calendar.setTime( date );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint( Graphics g )
    {
        init();

        int totalWidth = getWidth();
        int totalHeight = getHeight();

        Font currentFont = getFont();
        gridFont = currentFont.deriveFont( getCellFontSize() );
        // Title height is the font size plus 8 pixels of padding, e.g. a 12pt font gives a 20
        // pixel title bar.
        int titleHeight = (int)currentFont.getSize2D() + 8;
        // Fewer than 20 pixels below the title leaves no room for the 7 rows of the month grid, so
        // only a formatted long date is drawn.
        if( totalHeight < titleHeight + 20 ) {
            // The month view does not fit, so show only the date in the title
            g.setColor( getTitleBackground() );
            g.fillRect( 0, 0, totalWidth, titleHeight );

            g.setColor( titleFontColor );
            g.setFont( currentFont );

            g.drawString( shortDateFormatter.format( calendar.getTime() ), 3, titleHeight - centerFontY( currentFont, titleHeight ) );
        } else {
            Date dt = new Date( calendar.getTimeInMillis() );

            //Show the month and year
            dateFormat.applyPattern( "MMMM" );
            String month = dateFormat.format( dt );

            dateFormat.applyPattern( "yyyy" );
            String year = dateFormat.format( dt );

            // The background of the title
            g.setColor( getTitleBackground() );
            g.fillRect( 0, 0, totalWidth, titleHeight );

            g.setColor( titleFontColor );
            g.setFont( currentFont );

            g.drawString( month, 3, titleHeight - centerFontY( currentFont, titleHeight ) );

            g.drawString( year, totalWidth - getStringWidth( currentFont, year ) - 3, titleHeight - centerFontY( currentFont, titleHeight ) );

            drawCells( g, titleHeight );
        }
    }

    /**
     * Returns the bean background color or white if it is set to null.
     * 
     * @return the Color, is never null
     */
    private Color getMyBackground()
    {
        Color bg = getBackground();
        if( bg == null ) {
            bg = Color.white;
        }
        return bg;
    }

    /**
     * Draw the cells containing the days
     * 
     * @param g the graphics context to draw on
     * @param titleHeight the passed space from the top of the component
     */
    private void drawCells( Graphics g, int titleHeight )
    {
        //clear the previous cells content
        g.setColor( getMyBackground() );
        // Everything below the title is cleared first because the cells are drawn only as text and
        // selected-day fills.
        g.fillRect( 0, titleHeight, getWidth(), getHeight() - titleHeight );

        // Always 7 rows: 6 week rows, enough for any month layout, plus the weekday-name row.
        int rows = weekRowsNeeded() + 1;//Add one row for the names of the week days

        // Paint grid
        g.setColor( Color.black );
        // Integer division leaves up to rows-1 pixels unused at the bottom; e.g. 160 pixels of
        // height over 7 rows gives 22 pixel cells.
        gridHeight = ( getHeight() - titleHeight ) / rows;
        gridWidth = getWidth() / 7;

        // Must run before the day offset loop below, since it fills WEEK_DAY_CODES in the locale's
        // week order.
        String[] days = weekDayStrings();

        // Text is drawn at a baseline, so rowIndex marks the bottom edge of the current row, not
        // its top.
        int rowIndex = titleHeight + gridHeight;

        // Names of the week days
        g.setFont( gridFont );
        g.setColor( getForeground() );
        int fontYoffset = centerFontY( gridFont, gridHeight );
        for( int day = 0; day < days.length; day++ ) {
            int columnOffset = day * gridWidth;
            g.drawString( days[day], columnOffset + centerFontX( gridFont, gridWidth, days[day] ), rowIndex - fontYoffset );
        }

        rowIndex += gridHeight;
        // Write day numbers

        int startRow = rowIndex;
        // A clone is used so moving to the first of the month does not change the selected day
        // held in calendar.
        Calendar tempCal = (Calendar)calendar.clone();
        tempCal.set( Calendar.DAY_OF_MONTH, 1 );
        int max = tempCal.getActualMaximum( Calendar.DAY_OF_MONTH );
        int dayOfWeek = tempCal.get( Calendar.DAY_OF_WEEK );
        int curDay = calendar.get( Calendar.DAY_OF_MONTH );
        int dayOffset = 0;

        // Finds the column of the 1st: the index of its weekday in locale order. With Monday first
        // and the 1st on a Wednesday the offset is 2.
        for( int d = 0; d < WEEK_DAY_CODES.length; d++ ) {
            if( WEEK_DAY_CODES[d] == dayOfWeek ) {
                break;
            }
            dayOffset++;
        }

        int row = 0;
        for( int day = 0; day < max; day++ ) {
            if( curDay == day + 1 ) {
                // Draw the background of the selected date
                g.setColor( getSelectedBackground() );
                // startRow is the bottom of week row 0, so the fill starts one row higher; the +1
                // width and height covers the grid line.
                g.fillRect( gridWidth * dayOffset, startRow + gridHeight * ( row - 1 ), gridWidth + 1, gridHeight + 1 );

                g.setColor( getSelectedFontColor() );
            } else {
                g.setColor( getForeground() );
            }
            String text = "" + ( day + 1 );
            g.drawString( text, gridWidth * dayOffset + centerFontX( gridFont, gridWidth, text ), startRow + gridHeight * row - centerFontY( gridFont, gridHeight ) );
            dayOffset++;
            // Wraps to the first column after the 7th and then starts a new week row.
            dayOffset %= 7;
            if( dayOffset == 0 ) {
                row++;
            }
        }
        // startRow lies two rows below the top of the weekday-name row, so top is where the grid
        // begins, right under the title.
        int top = startRow - 2 * gridHeight;
        if( isDrawGrid() ) {
            // Draw the horizontal grid
            for( int r = 0; r < rows; r++ ) {
                g.drawLine( 0, top + r * gridHeight, getWidth() - 1, top + r * gridHeight );
            }

            // Draw the vertical grid
            for( int col = 1; col < 7; col++ ) {
                g.drawLine( col * gridWidth, top, col * gridWidth, getHeight() - 1 );
            }

            // Outer lines
            g.drawLine( getWidth() - 1, 0, getWidth() - 1, getHeight() - 1 );
            g.drawLine( 0, 0, 0, getHeight() - 1 );
            g.drawLine( 0, 0, getWidth() - 1, 0 );
            g.drawLine( 0, getHeight() - 1, getWidth() - 1, getHeight() - 1 );
        }
    }

    /**
     * Returns the vertical offset needed to center the font
     * 
     * @param font font to draw
     * @param height total height
     * @return the factor for centering
     */
    private int centerFontY( Font font, int height )
    {
        int x = (int)font.getSize2D();
        // Using three quarters of the font size makes glyphs with descenders such as "g" look
        // vertically centered. E.g. size 12 gives 9, and in a 22 pixel cell the offset is 6.
        x -= x / 4; // "g" with bottom also completely in the middle
        // A font taller than the cell gets no offset rather than a negative one.
        if( x > height ) {
            return 0;
        }
        return ( height - x ) / 2;
    }

    /**
     * Returns the horizontal offset needed to center a String
     * 
     * @param font font to draw
     * @param width total width
     * @param text content to draw
     * @return the factor for centering
     */
    private int centerFontX( Font font, int width, String text )
    {
        int x = getStringWidth( font, text );
        if( x > width ) {
            return 0;
        }
        // The extra pixel keeps text off the vertical grid line on the left; e.g. width 30 and
        // text 10 gives 11.
        return ( width - x ) / 2 + 1;
    }

    /**
     * Returns the width of a String
     * 
     * @param font font to draw
     * @param text content to draw
     * @return the width of the text
     */
    private int getStringWidth( Font font, String text )
    {
        return getFontMetrics( font ).stringWidth( text );
    }

    /**
     * Returns an array of the short names of the days of the week according to the Calendar
     * @return a String array with all day names for the current first day of the week.
     */
    private String[] weekDayStrings()
    {
        // Write day name strings
        String[] rv = new String[7];
        int weekFirst = calendar.getFirstDayOfWeek();
        Calendar weekCal = (Calendar)calendar.clone();
        // Moves to the first day of the current week so the names follow locale order, e.g.
        // starting with Monday in many European locales.
        weekCal.set( Calendar.DAY_OF_WEEK, weekFirst );
        for( int i = 0; i < 7; i++ ) {
            dateFormat.applyPattern( "EEE" );
            rv[i] = dateFormat.format( weekCal.getTime() );
            WEEK_DAY_CODES[i] = weekCal.get( Calendar.DAY_OF_WEEK );
            weekCal.add( Calendar.DAY_OF_WEEK, 1 );
        }
        return rv;
    }

    /**
     * Returns the number of rows required for the calendar.
     * 
     * @return number of rows (without name row)
     */
    private int weekRowsNeeded()
    {
        // Fixed at 6, the most weeks any month can touch, so the grid size does not change from
        // month to month.
        return 6;
    }

    /**
     * @return Returns the cellFontSize.
     */
    public float getCellFontSize()
    {
        return cellFontSize;
    }

    /**
     * @param cellFontSize The cellFontSize to set.
     */
    public void setCellFontSize( float cellFontSize )
    {
        this.cellFontSize = cellFontSize;
    }

    /**
     * @return Returns the titleBackground.
     */
    public Color getTitleBackground()
    {
        return titleBackground;
    }

    /**
     * @param titleBackground The titleBackground color to set.
     */
    public void setTitleBackground( Color titleBackground )
    {
        this.titleBackground = titleBackground;
    }

    /**
     * @return Returns if the grid is drawn.
     */
    public boolean isDrawGrid()
    {
        return drawGrid;
    }

    /**
     * @param drawGrid The drawGrid to set.
     */
    public void setDrawGrid( boolean drawGrid )
    {
        this.drawGrid = drawGrid;
    }

    /**
     * @return Returns the selectedBackground.
     */
    public Color getSelectedBackground()
    {
        return selectedBackground;
    }

    /**
     * @param selectedBackground The selectedBackground to set.
     */
    public void setSelectedBackground( Color selectedBackground )
    {
        this.selectedBackground = selectedBackground;
    }

    /**
     * @return Returns the selectedFontColor.
     */
    public Color getSelectedFontColor()
    {
        return selectedFontColor;
    }

    /**
     * @param selectedFontColor The selectedFontColor to set.
     */
    public void setSelectedFontColor( Color selectedFontColor )
    {
        this.selectedFontColor = selectedFontColor;
    }

    /**
     * @return Returns the date.
     */
    public Date getDate()
    {
        return date;
    }

    /**
     * @param date The date to set.
     */
    public void setDate( Date date )
    {
        this.date = date;
    }

    /**
     * @return Returns the titleFontColor.
     */
    public Color getTitleFontColor()
    {
        return titleFontColor;
    }

    /**
     * @param titleFontColor The titleFontColor to set.
     */
    public void setTitleFontColor( Color titleFontColor )
    {
        this.titleFontColor = titleFontColor;
    }
}
