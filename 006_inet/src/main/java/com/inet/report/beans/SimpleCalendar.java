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
 * This class shows how beans can build internationalized components.
 * It paints one month with a highlighted date. <br>
 * @see com.inet.report.beans.SimpleCalendarBeanInfo
 */
public class SimpleCalendar extends java.awt.Component {

    /**
     * Replaced in init() on every paint once a locale is available; these initial objects are used
     * only when getLocale() yields nothing.
     */
    private GregorianCalendar     calendar         = new GregorianCalendar();
    private SimpleDateFormat      dateFormatter    = new SimpleDateFormat();
    private int[]                 dayOfWeekCodes   = new int[7];
    private DateFormat            dateDisplayFormat= DateFormat.getDateInstance(DateFormat.LONG);
    private int                   cellWidth;
    private int                   cellHeight;
    private Font                  cellFont;
    private Date                  shownDate        = new Date(System.currentTimeMillis());
    private Color                 titleBackground  = new Color(0, 0, 128);
    private Color                 titleFontColor   = Color.white;
    private Color                 selectedFontColor= Color.black;
    private Color                 selectedBackground= Color.orange;
    private float                 cellFontSize     = 12f;
    private boolean               drawGrid         = true;

    /**
     * Rebuilds the calendar and formatters for the component's locale and points the calendar at
     * shownDate. getLocale() throws when the component has neither its own locale nor a parent, so
     * any failure is swallowed and the previous objects are kept.
     */
    private void init() {
        // takes care to use the used locale
        java.util.Locale it = null;
        try {
            it = getLocale();
        } catch (Throwable e) {
        }
        if (it != null) {
            calendar = new GregorianCalendar(it);
            dateFormatter = new SimpleDateFormat("yyyy", it);
            dateDisplayFormat = DateFormat.getDateInstance(DateFormat.LONG, it);
        }
        calendar.setTime(shownDate);
    }

    /**
     * @see java.awt.Component#paint(java.awt.Graphics)
     */
    @Override
    public void paint(Graphics g) {
        // Runs on every paint so a new date or locale shows up on the next repaint.
        init();

        int iWidth = getWidth();
        int iHeight = getHeight();
        Font font = getFont();
        cellFont = font.deriveFont(getCellFontSize());
        // Title bar height is the font size plus 8 pixels, e.g. 20 for a 12 pt font; the day table
        // starts below it.
        int iBarHalfWidth = ((int)font.getSize2D()) + 8;

        // With a 12 pt font any height below 40 pixels gets only the title bar with the long date.
        if (iHeight < iBarHalfWidth + 20) {
            // small calendars only show the long date
            g.setColor(getTitleBackground());
            g.fillRect(0, 0, iWidth, iBarHalfWidth);
            g.setColor(titleFontColor);
            g.setFont(font);
            g.drawString(dateDisplayFormat.format(calendar.getTime()), 3, iBarHalfWidth
                    - verticalOffset(font, iBarHalfWidth));
        } else {
            Date d = new Date(calendar.getTimeInMillis());
            // The formatter is shared, so the pattern is set before each format call.
            dateFormatter.applyPattern("MMMM");
            String monthName = dateFormatter.format(d);
            dateFormatter.applyPattern("yyyy");
            String year = dateFormatter.format(d);

            // draw a title bar
            g.setColor(getTitleBackground());
            g.fillRect(0, 0, iWidth, iBarHalfWidth);
            g.setColor(titleFontColor);
            g.setFont(font);
            g.drawString(monthName, 3, iBarHalfWidth - verticalOffset(font, iBarHalfWidth));
            // Right-aligned with a 3 pixel margin, matching the left margin of the month name.
            g.drawString(year, getWidth() - textWidth(font, year) - 3, iBarHalfWidth
                    - verticalOffset(font, iBarHalfWidth));

            paintDays(g, iBarHalfWidth);
        }
    }

    /**
     * getBackground() returns null when neither this component nor a parent has a background.
     */
    private Color getBackgroundOrWhite() {
        Color clr = getBackground();
        if (clr == null) {
            return Color.white;
        }
        return clr;
    }

    private void paintDays(Graphics g, int yStart) {
        g.setColor(getBackgroundOrWhite());
        g.fillRect(0, yStart, getWidth(), getHeight() - yStart);

        // Six week rows plus one row for the weekday names; with 140 free pixels each row is 20
        // high.
        int weekRows = getWeekRowCount() + 1;
        g.setColor(Color.black);

        cellHeight = (getHeight() - yStart) / weekRows;
        cellWidth = getWidth() / 7;

        // Also fills dayOfWeekCodes, which the column search below relies on, so this must run
        // before it.
        String[] days = getWeekdayLabels();
        int y = yStart + cellHeight;
        g.setFont(cellFont);
        g.setColor(getForeground());
        int iAsc = verticalOffset(cellFont, cellHeight);
        for (int day = 0; day < days.length; day++) {
            int iWidth = day * cellWidth;
            g.drawString(days[day], iWidth + horizontalOffset(cellFont, cellWidth, days[day]), y - iAsc);
        }

        // yStart now marks the bottom edge of the first day row; baselines and the highlight
        // rectangle (row - 1) are measured up from it.
        yStart += 2 * cellHeight;

        // Cloned so moving to the first of the month leaves calendar on the highlighted day read
        // below.
        Calendar cal = (Calendar)calendar.clone();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDay = cal.get(Calendar.DAY_OF_WEEK);
        int curDay = calendar.get(Calendar.DAY_OF_MONTH);

        int row = 0;
        int col = 0;

        // find the column of the first day of the month
        while (col < dayOfWeekCodes.length && dayOfWeekCodes[col] != firstDay) {
            col++;
        }

        for (int day = 0; day < daysInMonth; day++) {
            if(curDay == (day + 1)) {
                g.setColor(getSelectedBackground());
                g.fillRect(cellWidth * col, yStart + cellHeight * (row - 1), cellWidth+1, cellHeight+1);
                g.setColor(getSelectedFontColor());
            } else {
                g.setColor(getForeground());
            }
            String d = "" + (day + 1);
            g.drawString(d, cellWidth * col + horizontalOffset(cellFont, cellWidth, d), yStart + cellHeight * row
                    - verticalOffset(cellFont, cellHeight));

            // After the seventh column, continue in column 0 of the next row.
            col++;
            col %= 7;
            if (col == 0) {
                row++;
            }
        }

        // Despite its name this is a y coordinate: the top of the weekday row, equal to the title
        // bar height.
        int curX = yStart - 2 * cellHeight;

        // draw grid
        if (isDrawGrid()) {
            // One line at the top of each of the seven rows; the bottom edge comes from the border
            // below.
            for (int i = 0; i < weekRows; i++) {
                g.drawLine(0, curX + i * cellHeight, getWidth() - 1, curX + i * cellHeight);
            }
            for (int i = 1; i < 7; i++) {
                g.drawLine(i * cellWidth, curX, i * cellWidth, getHeight() - 1);
            }
            g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1);
            g.drawLine(0, 0, 0, getHeight() - 1);
            g.drawLine(0, 0, getWidth() - 1, 0);
            g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
        }
    }

    /**
     * Approximates text height as three quarters of the font size and returns the gap that centres
     * it in iHeight. Callers subtract it from a cell's bottom edge to get the baseline. For 12 pt
     * in a 20 pixel cell: (20 - 9) / 2 = 5. Returns 0 when the text does not fit.
     */
    private int verticalOffset(Font f, int iHeight) {
        int height = (int)f.getSize2D();
        height -= height / 4;
        if (height > iHeight) {
            return 0;
        }
        return (iHeight - height) / 2;
    }

    /**
     * Left offset that centres s in width, plus one pixel; 0 when s is wider. A 14 pixel label in
     * a 40 pixel cell gets 14.
     */
    private int horizontalOffset(Font f, int width, String s) {
        int sWidth = textWidth(f, s);
        if (sWidth > width) {
            return 0;
        }
        return ((width - sWidth) / 2) + 1;
    }

    private int textWidth(Font f, String s) {
        return getFontMetrics(f).stringWidth(s);
    }

    private String[] getWeekdayLabels() {
        String[] result = new String[7];

        // Labels start at the locale's first day of the week; dayOfWeekCodes[i] records which
        // Calendar day sits in column i.
        int cur = calendar.getFirstDayOfWeek();
        Calendar gCal = (Calendar)calendar.clone();
        gCal.set(Calendar.DAY_OF_WEEK, cur);

        for (int i = 0; i < 7; i++) {
            dateFormatter.applyPattern("EEE");
            result[i] = dateFormatter.format(gCal.getTime());
            dayOfWeekCodes[i] = gCal.get(Calendar.DAY_OF_WEEK);
            gCal.add(Calendar.DAY_OF_WEEK, 1);
        }

        return result;
    }

    /**
     * Six rows hold any month: at most 6 leading empty cells plus 31 days is 37 of 42 cells.
     */
    private int getWeekRowCount() {
        return 6;
    }

    /**
     * Get the font size of the table cells
     * @return a float
     */
    public float getCellFontSize() {
        return cellFontSize;
    }

    /**
     * Set the font size of the table cells
     * @param cellFontSize a float
     */
    public void setCellFontSize(float cellFontSize) {
        this.cellFontSize = cellFontSize;
    }

    /**
     * @return the background of the title
     */
    public Color getTitleBackground() {
        return titleBackground;
    }

    /**
     * Set the background of the title
     * @param titleBackground a Color
     */
    public void setTitleBackground(Color titleBackground) {
        this.titleBackground = titleBackground;
    }

    /**
     * @return true, if a grid will be drawn
     */
    public boolean isDrawGrid() {
        return drawGrid;
    }

    /**
     * Define, if a grid will be drawn
     * @param drawGrid true, if a grid should be drawn
     */
    public void setDrawGrid(boolean drawGrid) {
        this.drawGrid = drawGrid;
    }

    /**
     * Get the background of the selected date
     * @return the background of the selected date
     */
    public Color getSelectedBackground() {
        return selectedBackground;
    }

    /**
     * Set the background of the selected date
     * @param selectedBAckground a Color
     */
    public void setSelectedBackground(Color selectedBAckground) {
        this.selectedBackground = selectedBAckground;
    }

    /**
     * Get the font color of the selected date
     * @return the font color of the selected date
     */
    public Color getSelectedFontColor() {
        return selectedFontColor;
    }

    /**
     * Set the font color of the selected date
     * @param selectedFontColor a Color
     */
    public void setSelectedFontColor(Color selectedFontColor) {
        this.selectedFontColor = selectedFontColor;
    }

    /**
     * Get the shown date
     * @return the shown date
     */
    public Date getDate() {
        return shownDate;
    }

    /**
     * Set the date
     * @param shownDate the date
     */
    public void setDate(Date shownDate) {
        this.shownDate = shownDate;
    }

    /**
     * @return the title font color
     */
    public Color getTitleFontColor() {
        return titleFontColor;
    }

    /**
     * Set the title font color
     * @param titleFontColor a Color
     */
    public void setTitleFontColor(Color titleFontColor) {
        this.titleFontColor = titleFontColor;
    }

}
