package com.inet.setupwizard.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The messages a {@link SetupStep} reports while it executes without failing. The setup collects them per step
 * and shows them when the setup has finished. Each message is also written to the {@link SetupLogger}.
 */
public class StepExecutionWarnings
{
    /**
     * The severity of a message.
     */
    public enum Level
    {
        /** Information */
        INFO,
        /** Something did not work as expected but the step could continue. */
        WARN,
        /** A part of the step failed. */
        ERROR
    }

    /**
     * A reported message.
     */
    public static final class Entry
    {
        private final Level             level;

        private final InfoMessageGetter message;

        private Entry( Level level, InfoMessageGetter message )
        {
            this.level = level;
            this.message = message;
        }

        /**
         * @return the severity
         */
        public Level getLevel()
        {
            return level;
        }

        /**
         * @return the message
         */
        public InfoMessageGetter getMessage()
        {
            return message;
        }
    }

    private static volatile StepExecutionWarnings current;

    private final List<Entry> entries = Collections.synchronizedList( new ArrayList<>() );

    /**
     * The messages of the step that executes now. Outside of a step execution the messages are only logged.
     * @return the collector of the executing step
     */
    @Nonnull
    public static StepExecutionWarnings get()
    {
        StepExecutionWarnings warnings = current;
        return warnings != null ? warnings : new StepExecutionWarnings();
    }

    /**
     * Start collecting the messages of a step; called by the setup before a step executes.
     * @return the new collector, current until {@link #end()}
     */
    @Nonnull
    static StepExecutionWarnings begin()
    {
        StepExecutionWarnings warnings = new StepExecutionWarnings();
        current = warnings;
        return warnings;
    }

    /**
     * Stop collecting; called by the setup after a step executed.
     */
    static void end()
    {
        current = null;
    }

    /**
     * Report an information.
     * @param message the message
     */
    public void info( @Nonnull InfoMessageGetter message )
    {
        add( Level.INFO, message );
    }

    /**
     * Report a warning.
     * @param message the message
     */
    public void warn( @Nonnull InfoMessageGetter message )
    {
        add( Level.WARN, message );
    }

    /**
     * Report an error of a part of the step.
     * @param message the message
     */
    public void error( @Nonnull InfoMessageGetter message )
    {
        add( Level.ERROR, message );
    }

    /**
     * @return a copy of the reported messages in order
     */
    @Nonnull
    public List<Entry> getEntries()
    {
        synchronized( entries )
        {
            return new ArrayList<>( entries );
        }
    }

    private void add( Level level, InfoMessageGetter message )
    {
        entries.add( new Entry( level, message ) );
        String text = message.getMessage();
        switch( level )
        {
            case ERROR:
                SetupLogger.LOGGER.error( text );
                break;
            case WARN:
                SetupLogger.LOGGER.warn( text );
                break;
            default:
                SetupLogger.LOGGER.info( text );
        }
    }
}
