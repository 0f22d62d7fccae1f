/*
 * Runs a ProgressThread behind a modal dialog that shows its message and progress and lets the
 * user stop it. showProgress picks the constructor by parent type, so the parent has to be a Frame
 * or a Dialog for the cast to work. startTask starts a 500 ms Swing timer that polls the task,
 * starts the thread, and then blocks in setVisible. cancel is reached through the cancel button,
 * the close box, Escape, or the progress reaching its maximum. It stops the timer, interrupts the
 * thread and disposes the dialog, which ends the block.
 */
package com.inet.report.config.datasource.swing;

import com.inet.report.ProgressThread;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * A modal dialog that shows the progress of a running task and allows to cancel it.
 * @see ProgressThread
 */
public class DialogUtils extends JDialog implements ActionListener {
	
	public static void showProgress(Window parent, ProgressThread thread) {
		if (parent instanceof Frame)
			new DialogUtils((Frame)parent, thread).startTask();
		else
			new DialogUtils((Dialog)parent, thread).startTask();
	}
	
	private ProgressThread task = null;
	private Timer timer;
	
	private JLabel messageLabel = new JLabel();
	private JProgressBar progressBar = new JProgressBar();
	private JButton cancelButton = new JButton(Resources.getString("cancel"));
	
	private DialogUtils(Frame frame, ProgressThread taskRef) {
		super(frame, taskRef.getTitle(), true);
		task = taskRef;
		buildLayout();
	}
	private DialogUtils(Dialog dialog, ProgressThread taskRef) {
		super(dialog, taskRef.getTitle(), true);
		task = taskRef;
		buildLayout();
	}

	
	private void buildLayout() {
		// The bar takes the task's own range, so getProgress values are shown as they are, without
		// scaling.
		progressBar.setMinimum(task.getMinimum());
		progressBar.setMaximum(task.getMaximum());
		getContentPane().setLayout(new GridBagLayout());
		
		getContentPane().add(messageLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		getContentPane().add(progressBar, new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new Insets(10, 10, 5, 10), 0, 0));
		getContentPane().add(cancelButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
		,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 10, 10), 0, 0));

		setSize(400,200);
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		// WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus sits in the dialog. The "escape"
		// command is checked in actionPerformed.
		progressBar.registerKeyboardAction(this, "escape", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// A null reference centers the dialog on the screen rather than on the parent.
		super.setLocationRelativeTo(null);
	}
	private void startTask() {
		timer=new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				updateProgress();
			}
		});
		timer.start();
		task.setPriority(Thread.MIN_PRIORITY);
		task.start();
		// The timer and the thread must start before this call, because a modal setVisible does
		// not return until cancel disposes the dialog.
		setVisible(true);
	}

	void updateProgress() {
		int value = task.getProgress();
		messageLabel.setText(task.getWaitMessage());
		progressBar.setValue(value);
		// For example, with a maximum of 100, a poll that reads 100 closes the dialog the same way
		// Cancel does, and so also interrupts the thread.
		if (value >= task.getMaximum())
			cancel();
	}
	void cancel() {
		timer.stop();
		task.interrupt();
		setVisible(false);
		dispose();
	}
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("escape"))
			cancel();
	}
}
