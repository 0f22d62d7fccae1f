/*
 * Cancels an in-progress report load. It marks the document canceled, shows a status message, and
 * stops the report data. It also clears queued jobs and interrupts the worker thread before
 * delegating to the base cancel.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class DataFetchWorker extends RenderWorker {
	private ReportDocument owner;

	DataFetchWorker(ReportDocument viewer, JComponent c) {
		// The third superclass argument is passed as 0; its meaning is defined by RenderWorker.
		super(viewer.getReportView(), c, 0);
		owner = viewer;
	}

	/**
	 * @see com.inet.viewer.RenderWorker#getName()
	 */
	@Override
	public String getName() {
		return "Worker - DataFetcher";
	}

	/**
	 * @see com.inet.viewer.RenderWorker#cancel()
	 */
	@Override
	public void cancel() {
		try {
			owner.setCanceled(true);
			owner.updateLoadingState(false);
			setStatus(3);
			SwingReportView reportView = owner.getReportView();
			reportView.getReportViewer().getViewerContext().showStatusMessage(reportView, MessageLookup.getMessage("error.loading.canceled"), true);
			final Runnable cancelLoadingTask = new Runnable() {
				public void run() {
					try {
						owner.getReportData().stop();
						getQueue().clear();
						if(thread != null && thread.isAlive() ) {
							thread.interrupt();
							// Clearing the field after the interrupt keeps a later cancel from
							// interrupting the same thread again.
							thread = null;
						}
						owner.updatePageStatus();
					} catch (ViewerException e) {
						ViewerUtils.debug("progress canceled"); 
					}
				}
			};
			// On the event dispatch thread, the stop, clear and interrupt steps run on a separate
			// named thread. On any other thread they run directly, before super.cancel().
			if(SwingUtilities.isEventDispatchThread()) {
				(new Thread(cancelLoadingTask, "Worker - Cancel Loading")).start();
			}
			else {
				cancelLoadingTask.run();
			}
			super.cancel();
		} catch (ViewerException e) {
			ViewerUtils.debug("progress canceled");
		}
	}
}
