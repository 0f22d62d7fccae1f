package com.inet.setupwizard.api;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * The log of the setup. The steps and the classes they use write to {@link #LOGGER}; the messages go to the
 * logger module "Setup".
 */
public class SetupLogger
{
    /**
     * The logger of the setup.
     */
    public static final SetupLogger LOGGER = new SetupLogger( LogManager.getLogger( "Setup" ) );

    private final Logger logger;

    /**
     * @param logger the logger that receives the messages
     */
    private SetupLogger( Logger logger )
    {
        this.logger = logger;
    }

    /**
     * @return true if debug messages are written
     */
    public boolean isDebug()
    {
        return logger.isDebug();
    }

    /**
     * @return true if error messages are written
     */
    public boolean isError()
    {
        return logger.isError();
    }

    /**
     * Write a debug message.
     * @param message the message or a throwable
     */
    public void debug( Object message )
    {
        logger.debug( message );
    }

    /**
     * Write an information.
     * @param message the message or a throwable
     */
    public void info( Object message )
    {
        logger.info( message );
    }

    /**
     * Write a warning.
     * @param message the message or a throwable
     */
    public void warn( Object message )
    {
        logger.warn( message );
    }

    /**
     * Write an error.
     * @param message the message or a throwable
     */
    public void error( Object message )
    {
        logger.error( message );
    }

    /**
     * Write an error with its cause.
     * @param message the message
     * @param th the cause
     */
    public void error( String message, Throwable th )
    {
        logger.error( message );
        logger.error( th );
    }
}
