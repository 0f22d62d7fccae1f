package com.inet.report.config.structure.model.key;

/**
 * The names of the loggers of the reporting core. The simple log level setting of the configuration applies to these
 * loggers in full, while all other loggers get at most the level ERROR.
 */
public class CoreLoggers {

    /**
     * The names of the core loggers.
     */
    public static final String[] CORE_LOGGERS = { "Config", "Reporting" };

    static {
        // the central registry gives the core loggers the level of Config if they have none of their own
        com.inet.logging.CoreLoggers.addLoggers( CORE_LOGGERS );
    }

    private CoreLoggers() {
        // constants only
    }
}
