package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * The loggers of the comparison core. They are core loggers, so the log level set for the application applies to
 * them.
 */
@InternalApi
public class PDFCCore {

    /**
     * Name of the logger for the core: configuration, plugins, license, document reading
     */
    public static final String LOGGER_NAME_CORE = "PDFC Core";

    /**
     * Name of the logger for the comparison
     */
    public static final String LOGGER_NAME_COMPARE = "Comparison";

    /**
     * Name of the logger for the presenters that write the results
     */
    public static final String LOGGER_NAME_PRESENTER = "Presenter";

    static {
        CoreLoggers.addLoggers( LOGGER_NAME_CORE, LOGGER_NAME_COMPARE, LOGGER_NAME_PRESENTER );
    }

    /**
     * Logger for the core: configuration, plugins, license, document reading
     */
    public static final Logger LOGGER_CORE = LogManager.getLogger( LOGGER_NAME_CORE );

    /**
     * Logger for the comparison
     */
    public static final Logger LOGGER_COMPARE = LogManager.getLogger( LOGGER_NAME_COMPARE );

    /**
     * Logger for the presenters that write the results
     */
    public static final Logger LOGGER_PRESENTER = LogManager.getLogger( LOGGER_NAME_PRESENTER );

    /**
     * No instances
     */
    private PDFCCore() {
    }
}
