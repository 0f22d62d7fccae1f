/*
 * Shows a modal dialog that lets the user pick one of two trial license types and records the pick
 * as one of the TRIAL_ constants. The constructor builds the title, radio-button and button
 * panels, wires Enter, Escape and arrow keys, then makes the dialog visible; because the dialog is
 * modal, that call blocks until the dialog is disposed. The OK and Cancel buttons route through
 * actionPerformed, which stores the result in the type field and disposes the dialog. Callers read
 * the result with getChoosenType once the constructor has returned.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.config.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * A dialog for the user to select what "type" of license to create.
 *
 */
public class TrialLicenseChooser extends JDialog
        implements
        ActionListener
{

  private static final long serialVersionUID = 1L;
  /**
   * Designates that no trial license was chosen.
   *
   */
  public static final int TRIAL_NONE = 0;

  /**
   * Designates a default trial license.
   *
   */
  public static final int TRIAL_DEFAULT = 1;

  /**
   * Designates a plus trial license.
   *
   */
  public static final int TRIAL_PLUS = 2;

  /**
   * Type selected by the dialog.
   *
   */
  private int type = TRIAL_NONE;

  /**
   * Choice of license types.
   *
   */
  private ButtonGroup choiceGroup;

  /**
   * Accepts the dialog.
   *
   */
  private JButton okButton;

  /**
   * Cancels the dialog.
   *
   */
  private JButton cancelButton;

  /**
   * Kept as a field because the center panel's preferred size is derived from this panel's
   * preferred width.
   */
  private InetTitlePanel titlePanel;

  private JRadioButton defaultRadio;

  private JRadioButton plusRadio;

  /**
   * Creates a new license chooser.
   *
   * @param owner Owner window (may be <code>null</code>).
   */
  public TrialLicenseChooser(Frame owner)
  {
    super(owner);

    setTitle(Messages.getMsg("trialchooser.title"));
    // Modality makes setVisible at the end of the constructor block, so a caller can construct the
    // dialog and immediately read getChoosenType.
    setModal(true);

    JPanel mainPanel = (JPanel) getContentPane();
    mainPanel.setLayout(new BorderLayout());

    titlePanel = new InetTitlePanel(Messages.getMsg("trialchooser.title"), Messages.getMsg("trialchooser.subtitle"), null);
    mainPanel.add(titlePanel, BorderLayout.NORTH);

    // center

    JPanel centerPanel = new JPanel(new GridBagLayout()) {

      private static final long serialVersionUID = 1L;

      // Ties the center width to the title instead of the radio rows, e.g. a title panel 400
      // pixels wide gives a center panel 450 wide; the height still comes from the layout.
      public Dimension getPreferredSize()
      {
        Dimension size = super.getPreferredSize();
        size.width = titlePanel.getPreferredSize().width + 50;
        return size;
      }

    };
    centerPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

    choiceGroup = new ButtonGroup();

    defaultRadio = new JRadioButton(Messages.getMsg("trialchooser.choice.default"));
    // Starting with the default choice selected means that pressing OK without touching anything
    // yields TRIAL_DEFAULT.
    defaultRadio.setSelected(true);
    choiceGroup.add(defaultRadio);
    centerPanel.add(defaultRadio, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 10, 10));
    // The label column has weightx 1.0 and the radio column 0, so any extra width goes to the
    // description text.
    centerPanel.add(new JLabel(Messages.getMsg("trialchooser.information.default")), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 10, 10));

    plusRadio = new JRadioButton(Messages.getMsg("trialchooser.choice.plus"));
    choiceGroup.add(plusRadio);
    centerPanel.add(plusRadio, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 10, 10));
    centerPanel.add(new JLabel(Messages.getMsg("trialchooser.information.plus")), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 10, 10));

    mainPanel.add(centerPanel, BorderLayout.CENTER);

    // south

    okButton = new JButton(Messages.getMsg("global.ok"));
    cancelButton = new JButton(Messages.getMsg("global.cancel"));

    // set names for the inet-lib-components, as the SwingFunctions for
    // sorting buttons is used later
    okButton.setName("inet.lib.ok");
    okButton.addActionListener(this);
    cancelButton.setName("inet.lib.cancel");
    cancelButton.addActionListener(this);

    JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
    southPanel.setBorder(LaF.getBorder(1, new Insets(10, 10, 10, 10)));
    JButton[] buttons = new JButton[]{okButton, cancelButton};
    SwingFunctions.sortButtons(buttons);
    for (int i = 0; i < buttons.length; i++)
    {
      southPanel.add(buttons[i]);
    }
    mainPanel.add(southPanel, BorderLayout.SOUTH);

    // keyboard handling

    InputMap inputMap = mainPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = mainPanel.getActionMap();
    // Registered on the content pane for the focused-descendant case, so the keys work whichever
    // child has focus; the actions click the buttons so that they take the same path as a mouse
    // click through actionPerformed.
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "approve");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
    actionMap.put("approve", new AbstractAction() {

      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e)
      {
        okButton.doClick();
      }

    });
    actionMap.put("cancel", new AbstractAction() {

      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e)
      {
        cancelButton.doClick();
      }
    });

    // The Down key is bound only on the default radio and Up only on the plus radio, which moves
    // both selection and focus to the other option.
    inputMap = defaultRadio.getInputMap();
    actionMap = defaultRadio.getActionMap();
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "selectNext");
    actionMap.put("selectNext", new AbstractAction() {

      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e)
      {
        // Acts only when the default option is selected, so pressing Down on an unselected default
        // radio does nothing.
        if (defaultRadio.isSelected())
        {
          defaultRadio.setSelected(false);
          plusRadio.setSelected(true);
          plusRadio.requestFocus();
        }
      }

    });

    inputMap = plusRadio.getInputMap();
    actionMap = plusRadio.getActionMap();
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "selectPrevious");
    actionMap.put("selectPrevious", new AbstractAction() {

      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e)
      {
        if (plusRadio.isSelected())
        {
          plusRadio.setSelected(false);
          defaultRadio.setSelected(true);
          defaultRadio.requestFocus();
        }
      }

    });

    // Making OK the root pane's default button also lets Enter approve when the key reaches the
    // root pane first.
    this.getRootPane().setDefaultButton(okButton);

    pack();

    // With a null owner the location is not set here and stays at the window's default position.
    if (owner != null)
    {
      setLocationRelativeTo(owner);
    }

    // Blocks here until actionPerformed calls dispose, or until the window is closed some other
    // way.
    setVisible(true);
  }

  /**
   * Returns the chosen license type.
   *
   * @return Chosen license type.
   */
  public int getChoosenType()
  {
    // Stays TRIAL_NONE if the dialog was cancelled, or was closed without going through either
    // button.
    return this.type;
  }

  public void actionPerformed(ActionEvent e)
  {
    if (cancelButton.equals(e.getSource()))
    {
      this.type = TRIAL_NONE;
      dispose();
    }
    else if (okButton.equals(e.getSource()))
    {
      // Reset first so that OK with neither radio selected reports TRIAL_NONE instead of a stale
      // value.
      this.type = TRIAL_NONE;
      if (defaultRadio.isSelected())
      {
        this.type = TRIAL_DEFAULT;
      }
      else if (plusRadio.isSelected())
      {
        this.type = TRIAL_PLUS;
      }
      dispose();
    }
  }
}

// close class TrialLicenseChooser
