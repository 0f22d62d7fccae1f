/*
 * Runs a ClassFinder over the library directories of the current configuration and passes on its
 * progress as a progress task.
 */
package com.inet.remote.gui.modules.datasource;

import com.inet.lib.swing.progress.DefaultProgressTask;
import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.util.ClassFinder;

class ClasspathScanTask extends DefaultProgressTask<Void> {

    private final ClassFinder scanProgress;
    private boolean cancelled;

    ClasspathScanTask( SearchClasspathListener searchClasspathListener ) throws InterruptedException {
        // The libDirectory value is read and parsed into URLs when the task is built, not when it
        // runs.
        scanProgress = ClassFinder.create( BaseUtils.parseUrls( ConfigurationManager.getInstance().getCurrent().get( "libDirectory" ) ) );
    }

    @Override
    public Void call() throws Exception {
        scanProgress.start();
        synchronized( this ) {
            // Polls every 500 ms, copying the finder's message and value, until the value reaches
            // the maximum or cancel has been called. The synchronized block is needed to call
            // wait.
            while( scanProgress.getValue() < scanProgress.getMaximum() && !cancelled ) {
                wait( 500 );
                int newValue = scanProgress.getValue();
                setCurrentMessage( scanProgress.getMessage() );
                setCurrentValue( newValue );
            }
        }
        return null;
    }

    @Override
    public void cancel() {
        // Only sets the flag; the loop sees it at its next check, within one 500 ms wait.
        cancelled = true;
    }

}
