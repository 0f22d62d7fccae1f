/*
 * When the document says it is not loaded yet, asks the page view to load it with false. A loaded
 * document is left alone.
 */
package com.inet.viewer;

public class RefreshRunnable implements Runnable {

    SwingPageView target;

    ReportDocument source;

    RefreshRunnable( ReportDocument source, SwingPageView target ) {
        this.source = source;
        this.target = target;
    }

    public void run() {
        if(!source.isLoaded()) {
            target.load( false );
        }
    }

}
