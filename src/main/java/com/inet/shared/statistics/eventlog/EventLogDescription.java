package com.inet.shared.statistics.eventlog;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.NamedExtension;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Describes an event log for the statistics: its name, its title and the columns of its table. Plugins register it
 * with the server plugin manager.
 */
public abstract class EventLogDescription implements NamedExtension {

    private static final I18nMessages MSG = new I18nMessages( "com.inet.shared.statistics.eventlog.i18n.LanguageResources", EventLogDescription.class );

    /**
     * @return the title of the event log
     */
    @Nonnull
    public abstract String getTitle();

    /**
     * Returns the columns of the table of the event log: time, user, event and message. Subclasses can add columns.
     *
     * @return a new, modifiable list of the columns
     */
    @Nonnull
    protected List<EventLogColumnDescription> getColumns() {
        List<EventLogColumnDescription> columns = new ArrayList<>();
        columns.add( new EventLogColumnDescription( MSG, "eventlog.time", 160, 0 ) );
        columns.add( new EventLogColumnDescription( MSG, "eventlog.user", 160, 2 ) );
        columns.add( new EventLogColumnDescription( MSG, "eventlog.event", 160, 3 ) );
        columns.add( new EventLogColumnDescription( MSG, "eventlog.message", 400, 4 ) );
        return columns;
    }
}
