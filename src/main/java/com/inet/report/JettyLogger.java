/*
 * Adapts the logging interface of the Jetty server library to BaseUtils logging, and forwards each
 * call only when BaseUtils reports the matching level as enabled. Debug output goes to the
 * paranoid level, info to info, warning text to warning and warning throwables to error. Messages
 * with {} placeholders are filled in by the private formatter.
 */
package com.inet.report;

import java.net.SocketTimeoutException;

/**
 * Implementation of the Logger of jetty.
 */
public class JettyLogger implements org.mortbay.log.Logger {

    /**
     * {@inheritDoc}
     */
    public org.mortbay.log.Logger getLogger( final String name ) {
        // Any logger name resolves to this one instance, so all callers share a single level
        // setting.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public void debug( final String msg, final Throwable th ) {
        // Socket timeouts are dropped before any level check, so they are never logged, even at
        // paranoid level.
        if( th instanceof SocketTimeoutException ) {
            // do not log this, simply ignore
            return;
        }

        if( msg != null && BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( msg );
        }
        if( th != null && BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( th );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void debug( final String msg, final Object arg0, final Object arg1 ) {
        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( format( msg, arg0, arg1 ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void info( final String msg, final Object arg0, final Object arg1 ) {
        if( BaseUtils.isInfo() ) {
            BaseUtils.info( format( msg, arg0, arg1 ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDebugEnabled() {
        return BaseUtils.isDebug();
    }

    /**
     * {@inheritDoc}
     */
    public void setDebugEnabled( final boolean enabled ) {
        // Switches the BaseUtils log level between 4 and 1, and copies the choice into the debug
        // system property.
        BaseUtils.setLogLevel( enabled ? 4 : 1 );
        System.setProperty( "debug", enabled ? "true" : "false" );
    }

    /**
     * {@inheritDoc}
     */
    public void warn( final String arg0, final Throwable arg1 ) {
        if( arg0 != null && BaseUtils.isWarning() ) {
            BaseUtils.warning( arg0 );
        }
        if( arg1 != null && BaseUtils.isError() ) {
            BaseUtils.error( arg1 );
        }

    }

    /**
     * {@inheritDoc}
     */
    public void warn( final String arg0, final Object arg1, final Object arg2 ) {
        if( BaseUtils.isWarning() ) {
            BaseUtils.warning( format( arg0, arg1, arg2 ) );
        }
    }

    /**
     * Returns "null" for a null message; a null argument leaves its placeholder as it is, and
     * placeholders after the second are left untouched.
     */
    private String format( String msg, final Object arg0, final Object arg1 ) {
        if( msg == null ) {
            return "null";
        }

        int i0 = msg.indexOf( "{}" );
        int i1 = i0 < 0 ? -1 : msg.indexOf( "{}", i0 + 2 );

        // The second placeholder is replaced first because its index was found in the unchanged
        // message, and replacing the first one earlier would shift that index. Example: "a {} b
        // {}" with x and y gives "a x b y".
        if( arg1 != null && i1 >= 0 ) {
            msg = msg.substring( 0, i1 ) + arg1 + msg.substring( i1 + 2 );
        }
        if( arg0 != null && i0 >= 0 ) {
            msg = msg.substring( 0, i0 ) + arg0 + msg.substring( i0 + 2 );
        }
        return msg;
    }
}
