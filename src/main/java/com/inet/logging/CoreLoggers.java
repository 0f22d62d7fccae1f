package com.inet.logging;

import com.inet.annotations.InternalApi;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the names of the core logger modules.
 */
@InternalApi
public class CoreLoggers {

    /**
     * The names of the core logger modules.
     */
    public static final Set<String> CORE_LOGGERS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Add module names to the core loggers. If the set changed, the log levels of all created loggers are refreshed.
     * 
     * @param loggerNames names of the modules that should be added.
     */
    public static void addLoggers(String... loggerNames) {
        // Refreshes levels only when a new name was actually added, so adding duplicates costs
        // nothing.
        if (CORE_LOGGERS.addAll(Arrays.asList(loggerNames))) {
            DefaultLogger.refreshLoggers();
        }
    }

    static {
        // Creates the Config logger before registering it so that the refresh reaches it.
        LogManager.getConfigLogger();//init Config module Logger
        addLoggers("Config");
    }

}
