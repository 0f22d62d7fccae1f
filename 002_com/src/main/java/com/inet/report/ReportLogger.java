/*
 * Adapts Jetty's Logger interface to the report logging in BaseUtils, and checks the matching
 * BaseUtils level before forwarding any message. Debug messages go to the paranoid level. Debug
 * messages with arguments are also gated by the LOG_SERVER configuration value. getLogger returns
 * this same instance, so every logger name shares one logger. Messages with arguments are built by
 * format, which fills each "{}" placeholder in order.
 */
package com.inet.report;

import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;

import java.net.SocketTimeoutException;

import org.eclipse.jetty.util.log.Logger;

/**
 * A Jetty logger that writes its output to the report logging of {@link BaseUtils}.
 */
public class ReportLogger implements Logger
{

    /**
     * The configuration value is read again on each debug call with arguments, so a change takes
     * effect without creating a new logger.
     */
    private ConfigValue<Boolean> logServer = new ConfigValue<>( ConfigKey.LOG_SERVER );

    /**
     * Creates a new logger.
     */
    public ReportLogger()
    {
        super();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#debug(java.lang.String, java.lang.Throwable)
     */
    @Override
    public void debug( String msg, Throwable th )
    {
        // Socket timeouts are dropped before either the message or the throwable is checked.
        if( th instanceof SocketTimeoutException )
        {
            // socket timeouts are not logged
            return;
        }
        if( msg != null )
        {
            if( BaseUtils.isParanoid() )
                BaseUtils.paranoid( msg );
        }
        if( th != null && BaseUtils.isParanoid() )
            BaseUtils.paranoid( th );
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#debug(java.lang.String, java.lang.Object[])
     */
    @Override
    public void debug( String msg, Object... args )
    {
        // Both the LOG_SERVER setting and the paranoid level must be on for these messages to be
        // written.
        if( logServer.get().booleanValue() )
        {
            if( BaseUtils.isParanoid() )
                BaseUtils.paranoid( format( msg, args ) );
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#getLogger(java.lang.String)
     */
    @Override
    public Logger getLogger( String name )
    {
        return this;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#info(java.lang.String, java.lang.Object[])
     */
    @Override
    public void info( String msg, Object... args )
    {
        if( BaseUtils.isInfo() )
            BaseUtils.info( format( msg, args ) );
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#isDebugEnabled()
     */
    @Override
    public boolean isDebugEnabled()
    {
        return BaseUtils.isDebug();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#setDebugEnabled(boolean)
     */
    @Override
    public void setDebugEnabled( boolean enabled )
    {
        // Enabling sets log level 4 and disabling sets level 1. The "debug" system property is
        // also set, and it applies to the whole JVM.
        BaseUtils.setLogLevel( enabled ? 4 : 1 );
        System.setProperty( "debug", enabled ? "true" : "false" );
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#warn(java.lang.String, java.lang.Throwable)
     */
    @Override
    public void warn( String msg, Throwable th )
    {
        if( msg != null && BaseUtils.isWarning() )
            BaseUtils.warning( msg );
        // The throwable is logged at error level, so it is gated by isError, not by isWarning.
        if( th != null && BaseUtils.isError() )
            BaseUtils.error( th );
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#warn(java.lang.String, java.lang.Object[])
     */
    @Override
    public void warn( String msg, Object... args )
    {
        if( BaseUtils.isWarning() )
            BaseUtils.warning( format( msg, args ) );
    }

    /**
     * @param string the log message
     * @param objects the arguments
     * @return a formatted log message
     */
    private String format( String string, Object... objects )
    {
        if( string == null )
            return "null";
        // Each search resumes two characters past the previous match, for example "a {} b {}" with
        // ("x", "y") gives "a x b y". A null argument leaves its "{}" in place, and arguments
        // beyond the last placeholder are ignored.
        int place = -2;
        for( int i = 0; i < objects.length; i++ )
        {
            int next = string.indexOf( "{}", place + 2 );
            if( objects[i] != null && next >= 0 )
                string = string.substring( 0, next ) + objects[i].toString() + string.substring( next + 2 );
            place = next;
        }
        return string;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#debug(java.lang.Throwable)
     */
    @Override
    public void debug( Throwable ex )
    {
        if( BaseUtils.isDebug() )
            BaseUtils.debug( ex );
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#getName()
     */
    @Override
    public String getName()
    {
        // Because getLogger returns this instance, every logger name reports the class name.
        return getClass().getName();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#ignore(java.lang.Throwable)
     */
    @Override
    public void ignore( Throwable th )
    {
        if( BaseUtils.isParanoid() )
            BaseUtils.paranoid( th );
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#info(java.lang.Throwable)
     */
    @Override
    public void info( Throwable th )
    {
        if( BaseUtils.isInfo() )
            BaseUtils.info( th );
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#info(java.lang.String, java.lang.Throwable)
     */
    @Override
    public void info( String msg, Throwable th )
    {
        if( msg != null && BaseUtils.isInfo() )
            BaseUtils.info( msg );
        if( th != null && BaseUtils.isInfo() )
            BaseUtils.info( th );
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.util.log.Logger#warn(java.lang.Throwable)
     */
    @Override
    public void warn( Throwable th )
    {
        if( BaseUtils.isWarning() )
            BaseUtils.warning( th );
    }

}
