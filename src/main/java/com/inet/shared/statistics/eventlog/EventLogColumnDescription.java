package com.inet.shared.statistics.eventlog;

import com.inet.classloader.I18nMessages;
import com.inet.shared.statistics.api.table.TableData;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A column of the table that shows an event log. A row of an event log holds the time, the user id, the user name, the
 * event, the message, the data and then the extra columns of the event.
 */
public class EventLogColumnDescription {

    private final String label;

    private final int width;

    private final int index;

    /**
     * Creates a column.
     *
     * @param messages the messages with the label of the column
     * @param key the key of the label
     * @param width the width of the column in pixels
     * @param index the index of the value of the column in a row of the event log
     */
    public EventLogColumnDescription( @Nonnull I18nMessages messages, @Nonnull String key, int width, int index ) {
        this.label = messages.getMsg( key );
        this.width = width;
        this.index = index;
    }

    /**
     * @return the label of the column
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the width of the column in pixels
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the cell of this column for a row of the event log.
     *
     * @param row the values of the row
     * @param states states of the request, like whether the user may open the configuration
     * @return the cell with the value at the index of this column
     */
    public TableData.TableCell getCellValue( String[] row, @Nonnull Map<String, Object> states ) {
        String value = index < row.length ? row[index] : null;
        return new TableData.TableCell( value == null ? "" : value );
    }
}
