/*
 * Shows a modal progress dialog for a MonitoredThread. runMonitor builds the dialog for a Frame or
 * Dialog owner and calls start. start launches a 500 ms Swing timer, runs the thread at minimum
 * priority and then blocks in setVisible. Each tick, update copies the thread's message and value
 * into the label and progress bar. When the value reaches the maximum, cancel stops the timer,
 * interrupts the thread and disposes the dialog, which releases the blocked runMonitor call. The
 * Cancel button, Escape and the window close box all go through cancel as well.
 */
package com.inet.report.config.datasource.swing;

import com.inet.report.MonitoredThread;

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
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * This dialog displays a MonitoredThread. If the thread has finished the dialog will be closed.
 * If the dialog is cancelled the thread will be interrupted.
 * @see MonitoredThread
 */
public class MonitorDialog extends JDialog implements ActionListener {


    private static final String KEY_ESCAPE = "escape"; //$NON-NLS-1$

    /**
     * Monitors the specified worker thread. Display a progress bar and call the update method every 500 ms to update
     * the dialog with the current status of the thread.
     *
     * @param parent a parent window
     * @param thread the thread to monitor.
     */
    public static void runMonitor(Window parent, MonitoredThread thread) {
        MonitorDialog dialog;
        // Any window that is not a Frame is cast to Dialog. runMonitor returns only after the
        // modal dialog has closed.
        if (parent instanceof Frame) {
            dialog = new MonitorDialog((Frame)parent, thread);
        } else {
            dialog = new MonitorDialog((Dialog)parent, thread);
        }
        dialog.start();
    }

    private MonitoredThread thread = null;
    private Timer timer;
    private JLabel lblMessage = new JLabel();
    private JProgressBar pbMonitor = new JProgressBar();
    private JButton btnCancel = new JButton(DialogUtils.getInstance(Locale.getDefault()).getMsg("cancel")); //$NON-NLS-1$

    private MonitorDialog(Frame owner, MonitoredThread thread) {
        // The dialog title comes from the thread. The progress range is read from the thread once,
        // in jbInit.
        super(owner, thread.getTitle(), true);
        this.thread = thread;
        jbInit();
    }

    private MonitorDialog(Dialog owner, MonitoredThread thread) {
        super(owner, thread.getTitle(), true);
        this.thread = thread;
        jbInit();
    }

    private void jbInit() {
        this.pbMonitor.setMinimum(thread.getMinimum());
        this.pbMonitor.setMaximum(thread.getMaximum());
        this.getContentPane().setLayout(new GridBagLayout());
        this.getContentPane().add(lblMessage,
                                  new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                                          , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                         new Insets(10, 10, 0, 10), 0, 0));
        this.getContentPane().add(pbMonitor,
                                  new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                                          , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                         new Insets(10, 10, 5, 10), 0, 0));
        this.getContentPane().add(btnCancel,
                                  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                          , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                         new Insets(5, 10, 10, 10), 0, 0));
        this.setSize(400, 200);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent windowEvent) {
                cancel();
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        this.pbMonitor.registerKeyboardAction(this, KEY_ESCAPE,
                                              KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                              JComponent.WHEN_IN_FOCUSED_WINDOW);
        super.setLocationRelativeTo(null);
    }

    private void start() {
        // The timer must exist before the dialog becomes visible, because every close path calls
        // cancel, which stops it.
        timer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update();
            }
        });
        timer.start();

        /* start the thread */
        this.thread.setPriority(Thread.MIN_PRIORITY);
        // The thread is started before setVisible, since setVisible blocks on the modal dialog and
        // would delay the work until the dialog closed.
        this.thread.start();

        /* open modal dialog */
        this.setVisible(true);
    }

    /**
     * Runs on the event dispatch thread from the Timer. For example, with a range of 0 to 100, a
     * value of 100 or more closes the dialog on that tick, while 99 leaves it open.
     */
    void update() {
        int value = thread.getValue();
        lblMessage.setText(thread.getMessage());
        pbMonitor.setValue(value);
        if (value >= thread.getMaximum()) {
            cancel();
        }
    }

    /**
     * Also runs when the thread has already reached its maximum. Interrupting a thread that has
     * finished has no effect, and a running thread must react to the interrupt itself.
     */
    void cancel() {
        timer.stop();
        thread.interrupt();
        this.setVisible(false);
        this.dispose();
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Escape arrives here through the keyboard action registered on the progress bar with
        // WHEN_IN_FOCUSED_WINDOW.
        if (e.getActionCommand().equals(KEY_ESCAPE)) {
            this.cancel();
        }
    }
}
