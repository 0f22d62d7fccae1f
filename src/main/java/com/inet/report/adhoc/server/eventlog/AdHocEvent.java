package com.inet.report.adhoc.server.eventlog;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.report.adhoc.server.renderer.RendererHelper;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * An event that is logged in the event log.
 */
public enum AdHocEvent {
    ThemeCreated,
    ThemeUpdated,
    ThemeDeleted,
    DataTemplateCreated,
    DataTemplateUpdated,
    DataTemplateDeleted;

    /**
     * A single event log named "adhoc" is shared by all constants. Its name must match the
     * extension name of AdHocEventLogDescription.
     */
    private static final EventLog<AdHocEvent> eventLog = EventLog.register("adhoc");

    /**
     * Logs the event.
     *
     * @param id the id of the entity.
     * @param name the name of the entity.
     * @param information generally the old name and the logs for these events the object.
     */
    public void logEvent(@Nonnull GUID id, @Nonnull String name, Object... information) {
        String log = null;
        String oldname = name;
        switch (this) {
            case ThemeUpdated:
            case DataTemplateUpdated:
                // For update events, information[0] is the old name used in the message and
                // information[1] is the object serialized to JSON. Missing or null entries fall
                // back to the current name and no log data.
                if (information.length >= 1 && information[0] != null) {
                    oldname = String.valueOf(information[0]);
                }
                if (information.length >= 2 && information[1] != null) {
                    log = new Json().toJson(information[1]);
                }
                break;
            case DataTemplateCreated:
                // The created data template is serialized only when exactly one argument is given.
                // Other created and deleted events carry no data.
                if (information.length == 1 && information[0] != null) {
                    log = new Json().toJson(information[0]);
                }
                break;
            default:
                break;
        }
        String msg = //
                RendererHelper.messages.getMsg(Locale.getDefault(), "adhoc.eventlog." + name(), oldname);
        // The id and current name follow the message and data. The subject column reads them back
        // as row[6] and row[7].
        eventLog.log(this, msg, log, id.toString(), name);
    }
}
