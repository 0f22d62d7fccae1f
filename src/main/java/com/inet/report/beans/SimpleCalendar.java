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
 * This is a very simple bean which shows a calendar with one month and the
 * current date.
 */
public class SimpleCalendar extends Component {

    /**
     * Default calendar and formats for when init() finds no locale. The pattern-less
     * SimpleDateFormat is usable because a pattern is always applied before each format call.
     */
    private GregorianCalendar calendar = new GregorianCalendar();

    private SimpleDateFormat patternFormat = new SimpleDateFormat();

    /**
     * Filled by getWeekdayNames() in the locale's week order. drawMonth() reads it to find the
     * column of the first day of the month.
     */
    private int[] dayOfWeekCodes = new int[7];

    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

    private int cellWidth;

    private int cellHeight;

    private Font cellFont;

    private Date date = new Date( System.currentTimeMillis() );

    private Color titleBackground = new Color( 0, 0, 128 );

    private Color titleFontColor = Color.white;

    private Color selectedFontColor = Color.black;

    private Color selectedBackground = Color.orange;

    private float cellFontSize = 12f;

    private boolean drawGrid = true;

    /**
     * Initializes the calendar and the formats with the locale of this
     * component and sets the date to show.
     */
    private void init() {
        // getLocale() throws when neither this component nor a parent has a locale. Any failure
        // leaves the default calendar and formats in place.
        Locale locale = null;
        try {
            locale = getLocale();
        } catch( Throwable ex ) {
            // no locale available, keep the defaults
        }
        if( locale != null ) {
            this.calendar = new GregorianCalendar( locale );
            this.patternFormat = new SimpleDateFormat( "yyyy", locale );
            this.dateFormat = DateFormat.getDateInstance( DateFormat.LONG, locale );
        }
        // The calendar is reset from the date property on every call, so a new date shows on the
        // next paint.
        this.calendar.setTime( date );
    }

    /**
     * @see java.awt.Component#paint(java.awt.Graphics)
     */
    @Override
    public void paint( Graphics graphics ) {
        // Runs on every paint so that locale or date changes take effect without extra
        // notification.
        init();
        int width = getWidth();
        int height = getHeight();

        Font font = getFont();
        cellFont = font.deriveFont( getCellFontSize() );

        // Title height is the font size plus 8 pixels of padding, e.g. a 12pt font gives 20.
        int titleHeight = (int)font.getSize2D() + 8;

        // Below title height plus 20 pixels, for example under 40 for a 12pt font, only one line
        // with the full date is drawn.
        if( height < titleHeight + 20 ) {
            // show date in one line
            graphics.setColor( getTitleBackground() );
            graphics.fillRect( 0, 0, width, titleHeight );
            graphics.setColor( titleFontColor );
            graphics.setFont( font );
            graphics.drawString( dateFormat.format( calendar.getTime() ), 3, titleHeight - verticalOffset( font, titleHeight ) );
        } else {
            // show the calendar
            Date monthDate = new Date( this.calendar.getTimeInMillis() );

            // patternFormat is shared and its pattern is changed here and in getWeekdayNames(), so
            // the pattern must be applied right before each format call.
            patternFormat.applyPattern( "MMMM" );
            String monthName = patternFormat.format( monthDate );
            patternFormat.applyPattern( "yyyy" );
            String yearText = patternFormat.format( monthDate );

            graphics.setColor( getTitleBackground() );
            graphics.fillRect( 0, 0, width, titleHeight );
            graphics.setColor( titleFontColor );
            graphics.setFont( font );
            graphics.drawString( monthName, 3, titleHeight - verticalOffset( font, titleHeight ) );
            // The year is right-aligned with a 3 pixel margin, mirroring the month name on the
            // left.
            graphics.drawString( yearText, width - stringWidth2( font, yearText ) - 3, titleHeight - verticalOffset( font, titleHeight ) );

            drawMonth( graphics, titleHeight );
        }
    }

    /**
     * Return a none-null background color. If {@link #getBackground()} is
     * null return Color.WHITE.
     * 
     * @return back ground color
     */
    private Color getBackgroundOrWhite() {
        Color background = getBackground();
        if( background == null ) {
            return Color.white;
        }
        return background;
    }

    /**
     * Draws the weekday names, the days of the month and the grid below the
     * title.
     * 
     * @param graphics the graphics to draw on.
     * @param titleHeight the height of the title.
     */
    private void drawMonth( Graphics graphics, int titleHeight ) {

        graphics.setColor( getBackgroundOrWhite() );
        graphics.fillRect( 0, titleHeight, getWidth(), getHeight() - titleHeight );
      
        // One extra row holds the weekday names above the week rows.
        int rowCount = getWeekRows() + 1;

        graphics.setColor( Color.black );

        // Integer division leaves the remainder blank at the bottom. For example, height 160 with
        // title 20 gives 140 / 7 = 20 per row.
        cellHeight = (getHeight() - titleHeight) / rowCount;
        cellWidth = getWidth() / 7;
        // This must run before the column search below, because it fills dayOfWeekCodes.
        String[] weekdayNames = getWeekdayNames();

        int baselineY = titleHeight + cellHeight;
        graphics.setFont( cellFont );
        graphics.setColor( getForeground() );
        int baseline = verticalOffset( cellFont, cellHeight );
        for( int dayIndex = 0; dayIndex < weekdayNames.length; dayIndex++ ) {
            int x = dayIndex * cellWidth;
            graphics.drawString( weekdayNames[dayIndex], x + horizontalOffset( cellFont, cellWidth, weekdayNames[dayIndex] ),
                    baselineY - baseline );
        }

        // draw days
        int firstRowY = titleHeight + cellHeight * 2;
        // A clone is used so that calendar keeps the selected day, which is read as "today" below.
        Calendar monthStart = (Calendar)calendar.clone();
        monthStart.set( Calendar.DAY_OF_MONTH, 1 );
        int actualMaximum = monthStart.getActualMaximum( Calendar.DAY_OF_MONTH );
        int firstDayOfWeekCode = monthStart.get( Calendar.DAY_OF_WEEK );
        int today = calendar.get( Calendar.DAY_OF_MONTH );

        // The column is the position of the first day of the month in locale week order. Since
        // dayOfWeekCodes covers all seven days, a match is always found.
        int column = 0;
        for( int k = 0; k < dayOfWeekCodes.length; k++ ) {
            if( dayOfWeekCodes[k] == firstDayOfWeekCode ) {
                break;
            }
            column++;
        }

        int row = 0;
        // day counts from 0, so the label and the selected-day check use day + 1.
        for( int day = 0; day < actualMaximum; day++ ) {
            if( today == day + 1 ) {
                // draw background of selected day
                graphics.setColor( getSelectedBackground() );
                // Text is drawn relative to the bottom of its cell, so the cell top is one
                // cellHeight higher. The extra pixel also covers the grid lines.
                graphics.fillRect( cellWidth * column, firstRowY + cellHeight * (row - 1), cellWidth + 1, cellHeight + 1 );
                graphics.setColor( getSelectedFontColor() );
            } else {
                graphics.setColor( getForeground() );
            }
            String label = "" + (day + 1);
            graphics.drawString( label, cellWidth * column + horizontalOffset( cellFont, cellWidth, label ), firstRowY + cellHeight
                    * row - verticalOffset( cellFont, cellHeight ) );
            column++;
            // This wraps to the next row after the last column. A 31-day month starting in the
            // last column needs rows 0 to 5, which is within the 6 week rows.
            column %= 7;
            if( column == 0 ) {
                row++;
            }
        }
        // The grid starts at the title's lower edge, which equals titleHeight.
        int gridTop = firstRowY - 2 * cellHeight;
        if( isDrawGrid() ) {
            // draw rows for calendar grid
            for( int line = 0; line < rowCount; line++ ) {
                graphics.drawLine( 0, gridTop + line * cellHeight, getWidth() - 1, gridTop + line * cellHeight );
            }
            // draw columns for calendar grid
            for( int line = 1; line < 7; line++ ) {
                graphics.drawLine( line * cellWidth, gridTop, line * cellWidth, getHeight() - 1 );
            }

            // draw border of calendar
            graphics.drawLine( getWidth() - 1, 0, getWidth() - 1, getHeight() - 1 );
            graphics.drawLine( 0, 0, 0, getHeight() - 1 );
            graphics.drawLine( 0, 0, getWidth() - 1, 0 );
            graphics.drawLine( 0, getHeight() - 1, getWidth() - 1, getHeight() - 1 );
        }
    }

    /**
     * Return a vertical offset for the given height to draw a string with the
     * provided font in the middle of the height.
     * 
     * @param font the font used
     * @param height the height to draw.
     * @return the offset.
     */
    private int verticalOffset( Font font, int height ) {
        // The text height is estimated as three quarters of the font size. For example, size 12
        // gives 9, and in a 20 pixel cell the offset is (20 - 9) / 2 = 5. If the text is taller
        // than the cell, the offset is 0.
        int size = (int)font.getSize2D();

        // estimated text height from the font size
        int textHeight = ( size - (size / 4) );
        if( textHeight > height ) {
            return 0;
        }
        return ( height - textHeight) / 2;
    }

    /**
     * Return a horizontal offset to draw the text center in a cell with the
     * given width.
     * 
     * @param font the font used to draw the given text.
     * @param cellWidth the cell width.
     * @param text the text to draw.
     * @return the horizontal offset.
     */
    private int horizontalOffset( Font font, int cellWidth, String text ) {
        int textWidth = stringWidth2( font, text );
        if( textWidth > cellWidth ) {
            return 0;
        }
        // The text is centered with one extra pixel to the right. For example, text 8 wide in a 14
        // wide cell gives 3 + 1 = 4. Text wider than the cell starts at offset 0.
        return ( ( cellWidth - textWidth) / 2 ) + 1;
    }

    /**
     * Return the width of the text for the given font, measured with
     * {@link Component#getFontMetrics(Font)}.
     * 
     * @param font the font to use.
     * @param text thet text to measure.
     * @return the width of the given text.
     */
    private int stringWidth2( Font font, String text ) {
        return getFontMetrics( font ).stringWidth( text );
    }

    /**
     * Returns the short names of all weekdays for the current locale.
     * 
     * @return all weekdays for current locale.
     */
    private String[] getWeekdayNames() {
        String[] names = new String[7];
        // The week starts on the locale's first day, e.g. Sunday or Monday, and the names follow
        // in that order.
        int firstDayOfWeek = calendar.getFirstDayOfWeek();

        // use calendar with date to use month too
        Calendar dayCalendar = (Calendar)calendar.clone();
        // set the first day of the week
        dayCalendar.set( Calendar.DAY_OF_WEEK, firstDayOfWeek );

        // loop through all days of week
        for( int i = 0; i < 7; i++ ) {
            patternFormat.applyPattern( "EEE" );
            names[i] = patternFormat.format( dayCalendar.getTime() );
            // This records the Calendar.DAY_OF_WEEK code for each column, which drawMonth() uses
            // as a side effect.
            dayOfWeekCodes[i] = dayCalendar.get( Calendar.DAY_OF_WEEK );
            dayCalendar.add( Calendar.DAY_OF_WEEK, 1 );
        }

        return names;
    }

    /**
     * Get the number of week rows to show.
     * 
     * @return he number of week rows to show.
     */
    private int getWeekRows() {
        // Six rows always suffice, since any month touches at most six weeks.
        return 6;
    }

    /**
     * Gets the cellFontSize
     * 
     * @return The float
     */
    public float getCellFontSize() {
        return this.cellFontSize;
    }

    /**
     * Sets the cellFontSize. <br>
     * By default it's 12.
     * 
     * @param cellFontSize The float
     */
    public void setCellFontSize( float cellFontSize ) {
        this.cellFontSize = cellFontSize;
    }

    /**
     * Gets the titleBackground
     * 
     * @return The Color
     */
    public Color getTitleBackground() {
        return this.titleBackground;
    }

    /**
     * Sets the titleBackground.
     * 
     * @param titleBackground The Color
     */
    public void setTitleBackground( Color titleBackground ) {
        this.titleBackground = titleBackground;
    }

    /**
     * Return true to draw the calendar grid.
     * 
     * @return true to draw the calendar grid.
     */
    public boolean isDrawGrid() {
        return drawGrid;
    }

    /**
     * Sets the drawGrid property. By default it's true.
     * 
     * @param drawGrid the drawGrid property to set.
     */
    public void setDrawGrid( boolean drawGrid ) {
        this.drawGrid = drawGrid;
    }

    /**
     * Gets the selectedBackground
     * 
     * @return The Color
     */
    public Color getSelectedBackground() {
        return this.selectedBackground;
    }

    /**
     * Sets the selectedBackground.
     * 
     * @param selectedBAckground The Color
     */
    public void setSelectedBackground( Color selectedBAckground ) {
        this.selectedBackground = selectedBAckground;
    }

    /**
     * Gets the selectedFontColor
     * 
     * @return The Color
     */
    public Color getSelectedFontColor() {
        return this.selectedFontColor;
    }

    /**
     * Sets the selectedFontColor.
     * 
     * @param selectedFontColor The Color
     */
    public void setSelectedFontColor( Color selectedFontColor ) {
        this.selectedFontColor = selectedFontColor;
    }

    /**
     * Gets the date
     * 
     * @return The Date
     */
    public Date getDate() {
        return this.date;
    }

    /**
     * Sets the date. <br>
     * By default this property is set to <code>today</code>.
     * 
     * @param date The Date
     */
    public void setDate( Date date ) {
        this.date = date;
    }

    /**
     * @return the titleFontColor
     */
    public Color getTitleFontColor() {
        return this.titleFontColor;
    }

    /**
     * @param titleFontColor the titleFontColor to set
     */
    public void setTitleFontColor( Color titleFontColor ) {
        this.titleFontColor = titleFontColor;
    }
}
