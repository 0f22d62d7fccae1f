package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/**
 * Ask about how to handle an existing config.
 */
public class ConfigConflictDialog implements ActionListener {

  private LocalizedMessages messages = LocalizedMessages.getInstance(Locale.getDefault());

  /**
   * Ignore this config.
   */
  public static final int TYPE_IGNORE = 0;

  /**
   * Overwrite the existing config.
   */
  public static final int TYPE_OVERWRITE = 1;

  /**
   * Rename the config.
   */
  public static final int TYPE_RENAME = 2;

  /**
   * The parent to show the dialog of.
   */
  private Component parent;

  /**
   * The name of the config that already exist.
   */
  private String configName;

  /**
   * The dialog.
   */
  private JDialog dialog = null;

  /**
   * This button may be pressed to ignore the already existing config.
   */
  private JButton ignoreButton;

  /**
   * This button may be pressed to rename the already existing config.
   */
  private JButton renameButton;

  /**
   * This button may be pressed to overwrite the already existing config.
   */
  private JButton overwriteButton;

  /**
   * The chosen result.
   */
  private int result = TYPE_IGNORE;

  /**
   * True, when the decision about the current config should be remember for later configs.
   */
  private boolean remember = false;

  /**
   * This checkbox may be ticked to remember decision about the current config for later configs.
   */
  private JCheckBox rememberBox;

  /**
   * If true, the remember checkbox is shown to allow user to remember the result.
   */
  private boolean showRemember;

  /**
   * Create new dialog.
   * 
   * @param parent the parent to show the dialog of.
   * @param configName See {@link #configName}.
   * @param showRemember see {@link #showRemember}
   */
  public ConfigConflictDialog(Component parent, String configName, boolean showRemember) {
    // The constructor blocks until the user decides, because showDialog opens a modal dialog. Read
    // getResult and shouldRemember afterwards.
    this.parent = parent;
    this.configName = configName;
    this.showRemember = showRemember;
    showDialog();
  }

  /**
   * Show the dialog usable by creator of this and block until one of the possible actions is done.
   */
  private void showDialog() {
    Window window = SwingUtilities.getWindowAncestor(parent);
    // Only JDialog and JFrame ancestors are handled. Any other window, or none, leaves dialog
    // null. The constructor then returns at once with TYPE_IGNORE and remember false.
    if (window instanceof JDialog) {
      dialog = new JDialog((JDialog) window);
    }
    if (window instanceof JFrame) {
      dialog = new JDialog((JFrame) window);
    }
    if (dialog == null) {
      return;
    }

    dialog.setModal(true);
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    dialog.setTitle(messages.getMsg("dsc.configAlreadyExistsTitle"));

    JPanel panel = (JPanel)dialog.getContentPane();
    panel.setLayout(new BorderLayout());
    Border b = BorderFactory.createEmptyBorder(10, 10, 10, 10);
    
    JPanel centerPanel = new JPanel(new BorderLayout());
    centerPanel.setBorder(b);
    centerPanel.add(new JLabel(messages.getMsgWithArg("dsc.configAlreadyExists", configName)), BorderLayout.CENTER);

    JPanel southPanel = new JPanel(new BorderLayout());
    
    // Created even when not shown, so every handler can read it. A hidden box stays unticked, so
    // remember ends false.
    rememberBox = new JCheckBox(messages.getMsg("dsc.rememberDecision"));
    southPanel.setBorder(LaF.getBorder(1, new Insets(10, 10, 10, 10)));
    if (showRemember) {
      southPanel.add(rememberBox, BorderLayout.WEST);
    }
    
    JPanel dialogSouthPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        
    // buttons to choose result in one of three ways.
    ignoreButton = new JButton(messages.getMsg("dsc.ignore"));
    ignoreButton.addActionListener(this);
    dialogSouthPanel.add(ignoreButton);
    
    renameButton = new JButton(messages.getMsg("dsc.rename"));
    renameButton.addActionListener(this);
    dialogSouthPanel.add(renameButton);
    
    overwriteButton = new JButton(messages.getMsg("dsc.overwrite"));
    overwriteButton.addActionListener(this);
    dialogSouthPanel.add(overwriteButton);

    southPanel.add(dialogSouthPanel, BorderLayout.EAST);
            
    panel.add(centerPanel, BorderLayout.CENTER);
    panel.add(southPanel, BorderLayout.SOUTH);
    
    // escape ends like ignore.
    InputMap im = panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    ActionMap am = panel.getActionMap();

    // Escape gives the same result as Ignore, including the state of the remember box.
    im.put(KeyStroke.getKeyStroke("pressed ESCAPE"), "escape");

    am.put("escape", new AbstractAction() {

      private static final long serialVersionUID = 1L;
      
      public void actionPerformed(ActionEvent e) {
        result = TYPE_IGNORE;
        remember = rememberBox.isSelected();
        dialog.dispose();
      }
    });

    // Enter triggers Rename.
    dialog.getRootPane().setDefaultButton(renameButton);
    
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    // Blocks until one of the handlers disposes the dialog. Closing the window frame keeps
    // TYPE_IGNORE and remember false.
    dialog.setVisible(true);
  }

  /**
   * Get the chosen result.
   * 
   * @return the chosen result. Presented by {@link #TYPE_IGNORE}, {@link #TYPE_OVERWRITE} or {@link #TYPE_RENAME}.
   */
  public int getResult() {
    return result;
  }

  /**
   * Return true, when the decision about the current config should be remember for later configs.
   * 
   * @return True, when the decision about the current config should be remember for later configs.
   */
  public boolean shouldRemember() {
    return remember;
  }

  /**
   * Get event from buttons when one of them pressed.
   * 
   * @param e the event passed.
   */
  public void actionPerformed(ActionEvent e) {
    // A source that matches no button keeps the previous result, which starts as TYPE_IGNORE.
    if (e.getSource().equals(ignoreButton)) {
      result = TYPE_IGNORE;
    } else if (e.getSource().equals(overwriteButton)) {
      result = TYPE_OVERWRITE;
    } else if (e.getSource().equals(renameButton)) {
      result = TYPE_RENAME;
    }
    remember = rememberBox.isSelected();
    dialog.dispose();
  }
}
