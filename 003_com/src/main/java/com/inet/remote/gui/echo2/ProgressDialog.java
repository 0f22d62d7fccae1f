/*
 * Shows a modal Echo2 window with a message label, a progress bar and a cancel button while an
 * IProgressTask runs on a separate thread started through ProgressTaskRunner. The task reports
 * progress through the listener methods, which hand each update to the UI thread via an
 * application task queue. When the task ends, the runner queues a step that removes the queue and
 * closes the window, notifying the optional WindowPaneListener, after which getResult yields the
 * task's value.
 */
package com.inet.remote.gui.echo2;

import com.inet.lib.swing.progress.IProgressChangeListener;
import com.inet.lib.swing.progress.IProgressTask;
import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.LabelEx;
import echopointng.ProgressBar;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TaskQueueHandle;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;

public class ProgressDialog<V> implements IProgressChangeListener {

	private LabelEx messageLabel;
	private ProgressBar progressBar;
	final IProgressTask<V> task;
	V result;
	ApplicationInstance app;
	TaskQueueHandle taskQueue;

	
	/**
	 * Create a new progress dialog.
	 * @param title the dialog title
	 * @param task the progress task that should be executed
	 * @param listener a listener for the WindowPane close event
	 * @param width the width of the dialog
	 */
	public ProgressDialog (String title, IProgressTask<V> task, int width, WindowPaneListener listener) {
		
		this.task = task;
		// Registered before the worker thread starts, so no report is lost; the reports arrive on
		// the worker thread.
		task.addProgressChangeListener(this);
		// Captured here because the worker thread and the listener methods use this reference
		// later to enqueue UI work.
		app = ApplicationInstance.getActive();
		MessageBundle messages = new MessageBundle(app.getLocale(), "com.inet.remote.gui.i18n.LanguageResources");		
		
		final WindowPane window = new WindowPane(title, new Extent(width), new Extent(190));
		window.setModal(true);
		window.setResizable(true);
		window.setDefaultCloseOperation(WindowPane.DISPOSE_ON_CLOSE);
		window.setInsets(new Insets(10));
		
		Grid grid = new Grid(1);
		grid.setInsets(new Insets(5));
		grid.setWidth(new Extent(100, Extent.PERCENT));
		grid.setHeight(new Extent(100, Extent.PERCENT));
		
		GridLayoutData gridLayoutDat = new GridLayoutData();
		gridLayoutDat.setAlignment(Alignment.ALIGN_CENTER);
		
		messageLabel = new LabelEx("");
		messageLabel.setIntepretNewlines(true);
		grid.add(messageLabel);
		
		progressBar = new ProgressBar(0, 100);
		progressBar.setLayoutData(gridLayoutDat);
		grid.add(progressBar);
		
		Row buttonRow = new Row();
		buttonRow.setAlignment(Alignment.ALIGN_CENTER);
		buttonRow.setCellSpacing(new Extent(5));		
		grid.add(buttonRow);
				
		if (listener != null) {
			window.addWindowPaneListener(listener);
		}

		// cancel button
		Button cancelButton = new Button(messages.getMsg("gui.label.cancel"));
		// Cancelling only signals the task; the window stays open until call() returns and the
		// finish step closes it.
		cancelButton.addActionListener(new ActionListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				ProgressDialog.this.task.cancel();
			}
		});		
		buttonRow.add(cancelButton);
		
		
		window.add(grid);
		app.getDefaultWindow().getContent().add(window);
				
		// Created before the thread starts because every update and the finish step are enqueued
		// on this queue.
		taskQueue = app.createTaskQueue();
		final Runnable finishedTask = new Runnable() {
			@Override
			public void run() {
				// The queue is released once the task has ended; userClose closes the window as a
				// user would, so the WindowPaneListener is notified.
				app.removeTaskQueue(taskQueue);
				window.userClose(); 
			}
		};
		final ProgressTaskRunner progressTaskRunner = new ProgressTaskRunner(this, finishedTask);
		new Thread(progressTaskRunner).start();
		
		window.setVisible(true);
						
	}

	@Override
	public void setCurrentMessage(final String message) {
		// Called on the worker thread, so the label change is queued and applied on the UI thread.
		app.enqueueTask(taskQueue, new Runnable() {
			@Override
			public void run() {
				messageLabel.setText(message);
			}
		});		
	}

	@Override
	public void setCurrentValue(final int value) {
		// Same hand-off as setCurrentMessage; the value is shown against the bar's range of 0 to
		// 100.
		app.enqueueTask(taskQueue, new Runnable() {
			@Override
			public void run() {
				progressBar.setValue(value);
			}
		});
	}

	/**
	 * Stays null until the task's call() returns, so read it after the window has closed.
	 */
	public V getResult() {
		return result;
	}
}
