package com.inet.logging;

/**
 * A Logging Event. This will be used on async logging.
 *
 */
public class LoggingEvent
{

    private final String             module;

    private final SourceDescription  source;

    private final LogLevel                level;

    private final Object             message;

    /**
     * Identifier of the thread that logged, read with LogID.getID when the event was created.
     */
    private final String             logID;

    /**
     * Package private so only LogManager creates events; all fields are final, so an event can be
     * handed to the spooler thread without copying.
     */
    LoggingEvent( String module, SourceDescription source, LogLevel level, Object message, String logID ) {
        this.module = module;
        this.source = source;
        this.level = level;
        this.message = message;
        this.logID = logID;
    }

    /**
     * @return the module
     */
    public String getModule() {
        return module;
    }

    /**
     * @return the source
     */
    public SourceDescription getSourceDescription() {
        return source;
    }

    /**
     * @return the level
     */
    public LogLevel getLevel() {
        return level;
    }

    /**
     * @return the message
     */
    public Object getMessage() {
        return message;
    }

    /**
     * @return the logID
     */
    public String getLogID() {
        return logID;
    }
}
