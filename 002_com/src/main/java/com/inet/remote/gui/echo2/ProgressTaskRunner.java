/*
 * Runs the dialog's task on the worker thread, stores its result in the dialog and queues the
 * finisher that closes the window. On an exception the stack trace is printed, the finisher is
 * queued first and a message dialog with the exception text second, so the progress window closes
 * before the error appears.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.report.BaseUtils;

class ProgressTaskRunner implements Runnable {

    final Runnable finisher;

    final ProgressDialog dialog;


    ProgressTaskRunner( ProgressDialog dialog, Runnable finisher ) {
        this.dialog = dialog;
        this.finisher = finisher;
    }


    @Override
    public void run() {
        try {
            dialog.result = dialog.task.call();

            dialog.app.enqueueTask( dialog.taskQueue, finisher );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
            dialog.app.enqueueTask( dialog.taskQueue, finisher );
            dialog.app.enqueueTask( dialog.taskQueue, new Runnable() {

                @Override
                public void run() {
                    new MessageDialog( "", e.getMessage(), 2 );
                }
            } );
        }
    }

}
