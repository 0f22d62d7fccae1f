/*
 * Runs a daemon loop that, whenever a refresh was requested, reruns the context's form validation
 * and then fires its change notifier. Between checks it sleeps in fifty 10 ms steps, about half a
 * second, unless skipWait is set. start begins the loop and stop ends it after the current pass.
 */
package com.inet.report.config.gui.swing;

public class PropertyChangePoller implements Runnable
{

    /**
     * Starts as true, so the first pass after start refreshes at once.
     */
    private boolean refreshPending = true;
    private boolean skipWait = false;
    private boolean running = false;
    private ConfigContext context;

    public PropertyChangePoller( ConfigContext context )
    {
        this.context = context;
    }

    public void run()
    {
        while( running )
        {
            if( refreshPending )
            {
                // Both flags are cleared before validating, so a request made during validation
                // leads to another pass.
                refreshPending = false;
                skipWait = false;
                if( context != null )
                {
                    context.getFormValidator().run();
                    context.getChangeNotifier().changed();
                }
            }
            else
            {
                try
                {
                    for( int i = 0; i < 50; i++ )
                    {
                        if( !skipWait && running )
                        {
                            Thread.sleep( 10 );
                        }
                    }
                }
                catch( InterruptedException e )
                {
                }
            }
        }
    }

    /**
     * @param refreshPending the refreshPending to set
     */
    protected void setRefreshPending( boolean refreshPending )
    {
        this.refreshPending = refreshPending;
    }

    /**
     * @param skipWait the skipWait to set
     */
    protected void setSkipWait( boolean skipWait )
    {
        this.skipWait = skipWait;
    }

    public void start()
    {
        running = true;
        Thread thread = new Thread( this, "PropertyChangeListener" );
        thread.setDaemon( true );
        thread.start();
    }

    public void stop()
    {
        running = false;
    }
}
