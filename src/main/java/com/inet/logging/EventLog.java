package com.inet.logging;

import com.inet.annotations.InternalApi;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.MaintenanceModeListener;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.EventDispatcher;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class can be used to write action logs e.g. user logins to the event log persistence.
 *
 * @param <EVENT> The type of the events
 */
@InternalApi
public class EventLog<EVENT extends Enum<?>> {

    /**
     * Processing data for a event logging.
     */
    public static class EventData {

        private long timeMillis;

        private UserAccount account;

        private String event;

        private String message;

        private String data;

        private Object[] extraColumns;

        /**
         * @return the time of the action in milliseconds since January 1, 1970
         */
        public long getTimeMillis() {
            return timeMillis;
        }

        /**
         * @return the acting account or null
         */
        public UserAccount getAccount() {
            return account;
        }

        /**
         * @return the event as name of the enum
         */
        public String getEvent() {
            return event;
        }

        /**
         * @return the message of the event or null
         */
        public String getMessage() {
            return message;
        }

        /**
         * @return the optional data or null
         */
        public String getData() {
            return data;
        }

        /**
         * @return the extra columns
         */
        public Object[] getExtraColumns() {
            return extraColumns;
        }

    }

    /**
     * The registered loggers by there event log name.
     */
    private static final ConcurrentHashMap<String, EventLog<?>> loggers = new ConcurrentHashMap<>();

    /**
     * Set to true if the server init of all plugins is finished
     */
    private static boolean pluginsInitialized;

    /**
     * Create a new log or return an existing.
     *
     * @param <EVENT> The type of the events
     * @param eventLogName the name of the event log
     * @return the created or existing log
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public static <EVENT extends Enum<?>> EventLog<EVENT> register(@Nonnull String eventLogName) {
        // computeIfAbsent makes sure that concurrent callers with the same name get one shared
        // instance.
        return (EventLog<EVENT>)loggers.computeIfAbsent(eventLogName, key -> new EventLog<>(key));
    }

    static {
        // Persistences are closed both on shutdown and when maintenance mode starts.
        ShutdownManager.add(new ShutdownFinalizer() {

            @Override
            public void onShutdown() {
                closeAll();
            }

            @Override
            public int order() {
                return 100;
            }
        });
        MaintenanceMode.addListener(new MaintenanceModeListener() {

            @Override
            public void shutdown() {
                closeAll();
            }

            @Override
            public int order() {
                return 100;
            }
        });
    }

    private static void closeAll() {
        for (EventLog<?> log : loggers.values()) {
            EventLogPersistence persistence = log.persistence;
            // The field is cleared first, so the next write reopens the persistence through
            // writeEvent.
            log.persistence = null; // only reopen on call
            try {
                if (persistence != null) {
                    persistence.close();
                }
            } catch (Exception e) {
                LogManager.getConfigLogger().error(e);
            }
        }
    }

    @Nonnull
    private final String name;

    /**
     * Each log dispatches only to itself, so writes are routed through its dispatcher rather than
     * the caller's thread.
     */
    private final EventDispatcher<EventLog<?>> dispatcher = new EventDispatcher<>(false);

    private EventLogPersistence persistence;

    private EventLog(@Nonnull String eventLogName) {
        this.name = Objects.requireNonNull(eventLogName);
        dispatcher.registerListener(this);
    }

    /**
     * Will log an event. The method {@link Enum#name()} is used to get the name.
     *
     * @param event the event is logged
     * @param message an optional message
     * @param data optional data
     * @param extraColumns optional extra columns
     */
    public void log(@Nonnull EVENT event, @Nullable String message, @Nullable String data, Object... extraColumns) {
        UserAccount currentUser = null;
        try {
            // Once init is seen as finished, the plugin manager is not asked again.
            if (pluginsInitialized) {
                currentUser = UserManager.getInstance().getCurrentUserAccount();
            } else {
                pluginsInitialized = ServerPluginManager.getInstance().isInitFinish();
                if (pluginsInitialized) {
                    currentUser = UserManager.getInstance().getCurrentUserAccount();
                }
            }
            // ignore privileged accounts
            if (currentUser != null && currentUser.getID() == UserManager.PRIVILEGED_ACCOUNT_ID) {
                currentUser = null;
            }
        } catch (Throwable t) {
            // log without a user account
            currentUser = null;
        }
        log(event, currentUser, message, data, extraColumns);
    }

    /**
     * Will log an event. The method {@link Enum#name()} is used to get the name.
     *
     * @param event the event is logged
     * @param account the user that did the event
     * @param message an optional message
     * @param data optional data
     * @param extraColumns optional extra columns
     */
    public void log(@Nonnull EVENT event, @Nullable UserAccount account, @Nullable String message, @Nullable String data, Object... extraColumns) {
        EventData eventData = new EventData();
        // The time is taken before dispatching, so it records when the call happened and not when
        // the write happened.
        eventData.timeMillis = System.currentTimeMillis();
        eventData.account = account;
        eventData.event = event.name();
        eventData.message = message;
        eventData.data = data;
        eventData.extraColumns = extraColumns;
        dispatcher.dispatchEvent(log -> ((EventLog<?>)log).writeEvent(eventData));
    }

    private void writeEvent(@Nonnull EventData eventData) {
        try {
            if (persistence == null) {
                if (!pluginsInitialized) {
                    // Waits up to 100 × 100 ms = 10 s for the core plugin before opening the
                    // persistence.
                    for (int i = 0; i < 100; i++) {
                        if (ServerPluginManager.getInstance().getCorePluginId() != null) {
                            break;
                        }
                        Thread.sleep(100);
                    }
                }
                persistence = Persistence.getInstance().getEventLogPersistence(name);
            }
            persistence.write(eventData);
        } catch (Throwable t) {
            LogManager.getConfigLogger().error(t);
        }
    }

}
