package com.inet.report.config.datasource.swing;

import com.inet.report.ProgressTask;

import java.awt.Container;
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
 * This dialog visualizes the progress of a worker with a message and a progress bar.
 */
public class ProgressDialog extends JDialog implements ActionListener {

  private static final String KEY_ESCAPE = "escape";

  /**
   * Convenient static method to start a worker. The method blocks until the
   * worker has finished.
   * 
   * @param parent
   *          the parent window.
   * @param worker
   *          the worker.
   */
  public static void show(Window parent, ProgressTask worker) {
    ProgressDialog bd;
    // Any parent that is not a Frame is cast to Dialog, so the parent must be one of the two.
    if (parent instanceof Frame) {
      bd = new ProgressDialog((Frame) parent, worker);
    } else {
      bd = new ProgressDialog((Dialog) parent, worker);
    }
    bd.start();
  }

  private ProgressTask task = null;
  private Timer timer;

  // Frame components
  private JLabel lblMessage = new JLabel();
  private JProgressBar progressBar = new JProgressBar();
  private JButton cancelButton = new JButton(LocalizedMessages.getInstance(Locale.getDefault()).getMsg("cancel"));

  /**
   * Construct the dialog.
   *
   * @param parent
   *          the parent frame.
   */
  private ProgressDialog(Frame parent, ProgressTask task) {
    // Modal, so setVisible in start blocks until cancel disposes the dialog.
    super(parent, task.getTitle(), true);
    this.task = task;
    buildGui();
  }

  /**
   * Construct the dialog.
   *
   * @param parent the parent frame.
   * @param task the worker.
   */
  private ProgressDialog(Dialog parent, ProgressTask task) {
    super(parent, task.getTitle(), true);
    this.task = task;
    buildGui();
  }

  /**
   * Build up the gui for the progress dialog.
   */
  private void buildGui() {
    progressBar.setMinimum(task.getMinimum());
    progressBar.setMaximum(task.getMaximum());

    Container contentpane = getContentPane();
    contentpane.setLayout(new GridBagLayout());
    contentpane.add(lblMessage, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
    contentpane.add(progressBar, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 5, 10), 0, 0));
    contentpane.add(cancelButton, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 10, 10), 0, 0));

    setSize(400, 200);

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent event) {
        cancel();
      }
    });

    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        cancel();
      }
    });
    
    //Use this for registerKeyboardAction
    progressBar.registerKeyboardAction(this, KEY_ESCAPE, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);


    // A null argument centers the dialog on the screen.
    super.setLocationRelativeTo(null);
  }

  /**
   * Starts the update timer and the worker and shows the dialog.
   */
  private void start() {
    // Polls the task every 500 ms on the event dispatch thread, while the task runs on its own.
    timer = new Timer(500, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        update();
      }
    });

    // Timer and task must start before setVisible(true). The modal dialog blocks that call, so
    // anything started after it would run only once the dialog closes.
    timer.start();
    task.setPriority(Thread.MIN_PRIORITY);
    task.start();
    setVisible(true);
  }

  /**
   * Timer handler should be run by Swing Event Dispatch Thread.
   */
  void update() {
    int value = this.task.getValue();
    // adjust the dialog
    lblMessage.setText(task.getMessage());
    progressBar.setValue(value);
    
    // finish when the maximum is reached
    if (value >= task.getMaximum()) {
      cancel();
    }
  }

  /**
   * Stops the timer and the worker.
   */
  void cancel() {
    // Shared by completion, the Cancel button, window close and escape. The task is interrupted in
    // every case, even after it has finished.
    timer.stop();
    task.interrupt();
    setVisible(false);
    dispose();
  }
  
  /**
   * This method handles action fired when the user pressed the escape key.
   * 
   * @param event An event fired by pressing the escape key.
   */
  public void actionPerformed(ActionEvent event) {
    if (event.getActionCommand().equals(KEY_ESCAPE)) {
      cancel();
    }
  }

}
