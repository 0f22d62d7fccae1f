package com.inet.logging;

import com.inet.classloader.I18nMessages;

import java.util.Locale;

/**
 * Common used system events for EventLog.
 */
public enum SystemEventLog {

    ServerStarted,
    ServerStopped,
    ServerRestarted,
    ConfigurationChanged,
    ConfigurationCreated,
    ConfigurationDeleted,
    TranslationsChanged,
    PluginActivated,
    PluginDeactivated,
    PluginInstalled,
    PluginUploaded,
    PluginUninstalled;

    /**
     * Registered once per class load under the category "system"; every constant logs through this
     * one event log.
     */
    private static final EventLog<SystemEventLog> eventLog = EventLog.register("system");

    /**
     * Message provider to get the messages in selected locale.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.logging.i18n.Logging", SystemEventLog.class);

    private SystemEventLog() {
    }

    /**
     * Log this event with its translated message in the default locale.
     *
     * @param translationArray optional arguments to pass to the translation
     */
    public void log(Object... translationArray) {
        @SuppressWarnings("deprecation")
        String msg = MSG.getMsg(Locale.getDefault(), "eventlog." + name(), translationArray);
        eventLog.log(this, msg, null);
    }
}
