/*
 * Runs the dialog's task on a worker thread, stores its result in the dialog and queues the
 * dialog's finish step; on an exception it logs it and also queues an error MessageDialog.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.report.BaseUtils;

class ProgressTaskRunner implements Runnable {
			
	final Runnable finishTask;
	final ProgressDialog dialog;

	ProgressTaskRunner(ProgressDialog dialog, Runnable finishTask) {
		this.dialog = dialog;
		this.finishTask = finishTask;
	}

	public void run() {
		try {
			dialog.result = dialog.task.call();				
			dialog.app.enqueueTask(dialog.taskQueue, finishTask);
		} catch (final Exception e) {
			BaseUtils.printStackTrace(e);
			dialog.app.enqueueTask(dialog.taskQueue, finishTask);
			dialog.app.enqueueTask(dialog.taskQueue, new Runnable() {
				public void run() {
					new MessageDialog("", e.getMessage(), 2);			
				}
			});
		}
	}
}
