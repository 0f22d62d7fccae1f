package com.inet.report;

import com.inet.report.logging.StaticStreamLogger;

import java.text.SimpleDateFormat;

/**
 * Logger that caps full throwable output per engine; after MAX_ERRORS_PER_ENGINE throwables from
 * the same engine only their text is written.
 */
public class EngineErrorLogger extends StaticStreamLogger {

    /**
     * Maximum number of errors to log per engine.
     */
    private static final int    MAX_ERRORS_PER_ENGINE    = 10;

    /**
     * Creates logger for data engine.
     * 
     * @param loggerName which logger to use
     */
    private EngineErrorLogger( String loggerName ) {
        super( loggerName );
    }

    /**
     * Read logger for data engine form factory.
     * 
     * @param loggerName which logger to use
     * @return existing logger or new one
     */
    public static StaticStreamLogger getInstance( String loggerName ) {
        // Loggers are cached by name, so repeated calls with one name return the same instance.
        StaticStreamLogger result;
        synchronized( getLoggers() ) {
            result = (StaticStreamLogger)getLoggers().get( loggerName );
            if( result == null ) {
                result = new EngineErrorLogger( loggerName );
                getLoggers().put( loggerName, result );
            }
        }
        // The date format is shared by all loggers and set only once, by the first call that finds
        // it unset.
        if( getDateFormat() == null ) {
            setDateFormat( new SimpleDateFormat( "M/d H:mm:ss" ) );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error( Object msg ) {
        // Throwables passed as plain objects are routed to the counting overload so they share the
        // per-engine limit.
        if( msg instanceof Throwable ) {
            error( (Throwable)msg );
        } else {
            super.error( msg );
        }
    }

    /**
     * @see StaticStreamLogger#error(Throwable)
     */
    public final void error( Throwable t ) {
        // Without a current engine there is no counter, so every throwable is logged in full.
        final Engine engine = EngineUtils.getCurrentEngine();
        // errors are counted per engine; beyond the limit only the text is logged
        if( engine != null ) {
            // Post-increment: the first 10 calls (counter 0 to 9) log in full, the 11th and later
            // log only String.valueOf(t). Warnings and errors share this counter.
            if( engine.spareCounterB++ >= MAX_ERRORS_PER_ENGINE ) {
                super.error( String.valueOf( t ) );
                return;
            }
        }
        super.error( t );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn( Object msg ) {
        if( msg instanceof Throwable ) {
            warn( (Throwable)msg );
        } else {
            super.warn( msg );
        }
    }

    /**
     * @see StaticStreamLogger#warn(Throwable)
     */
    public final void warn( Throwable t ) {
        final Engine engine = EngineUtils.getCurrentEngine();
        // errors are counted per engine; beyond the limit only the text is logged
        if( engine != null ) {
            if( engine.spareCounterB++ >= MAX_ERRORS_PER_ENGINE ) {
                super.warn( String.valueOf( t ) );
                return;
            }
        }
        super.warn( t );
    }

    /**
     * @see StaticStreamLogger#printStackTrace(Throwable)
     */
    @Override
    public final void printStackTrace( Throwable t ) {
        // Stack traces use a separate counter (spareCounterA) from error and warn (spareCounterB).
        final Engine engine = EngineUtils.getCurrentEngine();

        if( engine == null || engine.reportContext == null ) {
            super.error( t );
            return;
        }

        // save stack traces in the original engine (parent)
        try {
            // A reportContext id of 0 marks the main engine; subreport errors are recorded in the
            // parent's status together with their context id.
            if( engine.reportContext.id == 0 ) { // we're in main engine
                engine.getStatus().add( new EngineError( t, 0, t.getMessage() ) );
            } else {
                engine.getParent().getStatus().add( new EngineError( t, engine.reportContext.id, t.getMessage() ) );
            }
        } catch( final ReportException e ) {
        }

        // Counts 0 to 9 print in full; count 10 prints in full plus a notice once; from 11 on only
        // toString() is written.
        final int count = engine.spareCounterA++;
        if( count < MAX_ERRORS_PER_ENGINE ) {
            // under the limit, print out the whole thing
            super.error( t );
        } else if( count == MAX_ERRORS_PER_ENGINE ) {
            super.error( t );
            super.info( "stack trace disabled for further errors" );
        } else {
            // beyond the limit only the exception's text is logged
            super.error( t.toString() );
        }
    }
}
