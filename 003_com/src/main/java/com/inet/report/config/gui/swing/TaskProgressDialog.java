package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitlePanel;
import com.inet.report.config.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Runs a task and shows a modal progress dialog while it is running.
 */
public class TaskProgressDialog implements Runnable {

    /**
     * The Progress dialog.
     */
    private JDialog dialog;
    /**
     * The thread that waits for the task and closes the dialog.
     */
    private Thread worker;
    /**
     * Whether the dialog is still in use.
     */
    private boolean running = false;

    /**
     * The task or rather the runnable itself.
     */
    private Runnable task;

    /**
     * The thread running the task.
     */
    private Thread taskThread;

    /**
     * JProgressbar, indicating the work.
     */
    private JProgressBar progressBar;

    /**
     * The id for this Dialog.
     */
    public static final int TYPE_REFRESH = 0;

    /**
     * The id for this Dialog.
     */
    public static final int TYPE_DUPLICATE = 1;

    /**
     * The id for this Dialog.
     */
    public static final int TYPE_DELETE = 2;

    /**
     * The constructor, which builds the gui.
     *
     * @param parent which dialog is the parent?
     *
     * @param task the task which will be started by a thread.
     *
     * @param taskId the if to specify the Question message shown.
     */
    public TaskProgressDialog(Window parent, Runnable task, int taskId) {
        String title = null;
        String message = null;
        String progressHint = null;
        // An unknown taskId leaves title, message and hint null.
        switch (taskId) {
            case TYPE_REFRESH:
                title = Messages.getMsg("config_select.refresh.title");
                message = Messages.getMsg("config_select.refresh.subtitle");
                progressHint = Messages.getMsg("config_select.refresh.progressinghint");
                break;
            case TYPE_DUPLICATE:
                title = Messages.getMsg("config_select.duplicate.title");
                message = Messages.getMsg("config_select.duplicate.subtitle");
                progressHint = Messages.getMsg("config_select.duplicate.progressinghint");
                break;
            case TYPE_DELETE:
                title = Messages.getMsg("config_select.delete.title");
                message = Messages.getMsg("config_select.delete.subtitle");
                progressHint = Messages.getMsg("config_select.delete.progressinghint");
                break;
            default:
                break;
        }
        this.task = task;

        // parent must be a JFrame or a JDialog; for any other Window no dialog is created.
        if (parent instanceof JFrame) {
            dialog = new JDialog((JFrame)parent);
        } else if (parent instanceof JDialog) {
            dialog = new JDialog((JDialog)parent);
        }
        dialog.setModal(true);
        // The user cannot close the dialog; only close() disposes it.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setTitle(title);

        JComponent jp = (JComponent)dialog.getContentPane();
        jp.setLayout(new BorderLayout());

        InetTitlePanel titlePanel = new InetTitlePanel();
        titlePanel.setTitle(title);
        titlePanel.setDescription(message);
        titlePanel.setIcon(Main.getIcon("Config_32.png"));
        jp.add(titlePanel, BorderLayout.NORTH);

        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);

        progressPanel.add(progressBar, BorderLayout.SOUTH);
        progressPanel.add(new JLabel(progressHint), BorderLayout.CENTER);

        jp.add(progressPanel, BorderLayout.CENTER);
        dialog.pack();
        Main.centerOnFrame(parent, dialog);

    }

    /**
     * Starts the task and the thread in charge to show the dialog.
     *
     * @return the thread in charge to show the dialog.
     */
    public Thread start2() {
        // taskThread is assigned before the worker starts, because run() polls it.
        taskThread = new Thread(task);
        taskThread.start();
        worker = new Thread(this);
        worker.start();
        // Joining the returned thread waits until the task has ended and close() has run.
        return worker;
    }

    /**
     * Closes the progress dialog.
     */
    public void close() {
        // The helper thread in run() checks both flags, so closing within the first 500 ms keeps
        // the dialog from ever appearing. close() is reached from both run() and that helper
        // thread.
        running = false;
        dialog.setEnabled(false);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.dispose();
            }
        });

    }

    /**
     * If you know about the maximum work to do, time is not important, but the
     * work done.
     *
     * @param maximum is the total value to assign to the progress.
     */
    public void setMaximum(int maximum) {
        // Switches the bar from indeterminate to counting. setValue then expects values from 0 to
        // maximum.
        progressBar.setIndeterminate(false);
        progressBar.setMaximum(maximum);
    }

    /**
     * Sets the current value for the progress bar.
     *
     * @param current value between 0 and the maximum value of the dialog.
     */
    public void setValue(int current) {
        progressBar.setValue(current);
    }

    /**
     * Returns the current value in the dialog.
     *
     * @return Current value of this progress bar.
     */
    public int getValue() {
        return progressBar.getValue();
    }

    @Override
    public void run() {
        // A task that finishes within 500 ms never shows the dialog. Once shown, the modal
        // setVisible(true) blocks on the event dispatch thread until close() disposes the dialog.
        running = true;
        // Wait for half a second , if the current Thread is still running,
        // the dialog will be visible.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (running && dialog.isEnabled()) {
                            dialog.setVisible(true);
                        }
                    }
                });
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                // After a further 500 ms the dialog is hidden and closed if the task has ended
                // meanwhile.
                if (!running || !dialog.isEnabled()) {
                    dialog.setVisible(false);
                    close();
                }

            }
        }).start();

        // Polls every 400 ms, so the dialog closes up to 400 ms after the task ends. Interrupts
        // are ignored.
        while (taskThread.isAlive()) {
            // task still working, wait
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
            }
        }
        close();
    }

}
