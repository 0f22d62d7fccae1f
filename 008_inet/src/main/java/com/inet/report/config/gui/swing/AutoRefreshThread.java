package com.inet.report.config.gui.swing;

/**
 * This Thread updates the validator object and the control list
 * of the ConfigurationDialog whenever a refresh has been requested.
 */
public class AutoRefreshThread implements Runnable{

    /**
     * Starting as true means the first pass of the loop refreshes immediately.
     */
    private boolean refreshNeeded = true;
    private boolean idle = false;
    /**
     * These flags are written from other threads without volatile or synchronization, so the loop
     * is not guaranteed to see a change promptly.
     */
    private boolean running = false;
    private ConfigurationDialog owner;

    /**
     * Creates the refresh thread for the given dialog.
     */
    public AutoRefreshThread(ConfigurationDialog owner) {
        this.owner=owner;
    }

    public void run () {
        while(running){
            if( refreshNeeded ){
                refreshNeeded=false;
                idle = false;
                if (owner != null) {
                    // The refresh runs on this background thread, not on the Swing event thread.
                    owner.getValidator().update();
                    owner.getControlList().update();
                }
            } else {
                try {
                    // Waits up to about 500 ms in 10 ms steps. While idle is set, the loop does
                    // not sleep, so it spins and rechecks at once.
                    for(int i=0; i<50; i++) {
                        if( !idle && running ) {
                            Thread.sleep(10);
                        }
                    }

                } catch(InterruptedException e) {}
            }
        }
    }

    /**
     * Sets the refresh needed flag.
     * @param refreshNeeded
     */
    protected void setRefreshNeeded( boolean refreshNeeded ) {
        this.refreshNeeded = refreshNeeded;
    }


    /**
     * Sets the idle flag.
     * @param idle
     */
    protected void setIdle( boolean idle ) {
        this.idle = idle;
    }

    /**
     * Start the thread.
     */
    public void start2() {
        // Setting running before the thread starts prevents the loop from exiting at once.
        running=true;
        new Thread(this).start();
    }

    /**
     * Stops the thread.
     */
    public void stop() {
        // The loop ends after its current pass or its current wait.
        running=false;

    }
}
