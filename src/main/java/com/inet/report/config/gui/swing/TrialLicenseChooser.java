package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.config.i18n.Localizer;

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
 * This dialog allows the user to select the license type for the new trial. It returns one of the values defined by {@link TrialLicenseChooser#TRIAL_NONE},
 * {@link TrialLicenseChooser#TRIAL_DEFAULT} or {@link TrialLicenseChooser#TRIAL_PLUS}
 */
@SuppressWarnings("nls")
public class TrialLicenseChooser extends JDialog implements ActionListener
{

  /**
   * Marker for "no trial type chosen".
   */
  public static final int    TRIAL_NONE       = 0;
  /**
   * Marker for the "default trial" type.
   */
  public static final int    TRIAL_DEFAULT    = 1;
  /**
   * Marker for the "plus trial" type.
   */
  public static final int    TRIAL_PLUS       = 2;

  /**
   * Holds the value of the chosen trial type. 
   */
  private int                chosenType       = TRIAL_NONE;
  /**
   * ButtonGroup to add the radio buttons.
   */
  private ButtonGroup        typeGroup;
  /**
   * Button to confirm choosed trial type.
   */
  private JButton            okButton;
  /**
   * Button to cancel the dialog and close without a choosed trial type.
   */
  private JButton            cancelButton;
  /**
   * Title panel to be displayed inside the dialog. 
   */
  private InetTitlePanel     titlePanel;
  /**
   * default trial radio button.
   */
  private JRadioButton       defaultRadio;
  /**
   * plus trial radio button.
   */
  private JRadioButton       plusRadio;

  /**
   * Creates a new TrialLicenseChooser and displays it immediately.
   * 
   * @param parent parent window.
   */
  public TrialLicenseChooser(Frame parent)
  {
    // The constructor is modal and calls setVisible(true) at its end, so it only returns after the
    // dialog has closed. getChoosenType() is valid right after construction.
    super(parent);
    setTitle(Localizer.translate("trialchooser.title"));
    setModal(true);

    JPanel pane = (JPanel)getContentPane();
    pane.setLayout(new BorderLayout());

    titlePanel = new InetTitlePanel(Localizer.translate("trialchooser.title"), Localizer.translate("trialchooser.subtitle"), null);
    pane.add(titlePanel, BorderLayout.NORTH);

    // The preferred width follows the title panel plus 50 px, so long translated titles are not
    // cut off.
    JPanel tc = new JPanel(new GridBagLayout())
    {
      @Override
      public Dimension getPreferredSize()
      {
        Dimension dim = super.getPreferredSize();
        dim.width = titlePanel.getPreferredSize().width+50;
        return dim;
      }
    };
    tc.setBorder(new EmptyBorder(10,10,10,10));

    typeGroup = new ButtonGroup();
    defaultRadio = new JRadioButton(Localizer.translate("trialchooser.choice.default"));
    // The default trial is preselected, so OK always yields a type unless both radios end up
    // deselected.
    defaultRadio.setSelected(true);
    typeGroup.add(defaultRadio);
    tc.add(defaultRadio, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 10, 10));
    tc.add(new JLabel(Localizer.translate("trialchooser.information.default")), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 10, 10));

    plusRadio = new JRadioButton(Localizer.translate("trialchooser.choice.plus"));
    typeGroup.add(plusRadio);
    tc.add(plusRadio, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 10, 10));
    tc.add(new JLabel(Localizer.translate("trialchooser.information.plus")), new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 10, 10));

    pane.add(tc, BorderLayout.CENTER);

    okButton = new JButton(Localizer.translate("global.ok"));
    cancelButton = new JButton(Localizer.translate("global.cancel"));

    okButton.setName("inet.lib.ok");
    okButton.addActionListener(this);
    cancelButton.setName("inet.lib.cancel");
    cancelButton.addActionListener(this);

    JPanel sc = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
    sc.setBorder(LaF.getBorder(1, new Insets(10, 10, 10, 10)));
    JButton[] buttons = new JButton[] { okButton, cancelButton };
    // Reorders OK and Cancel in place into the platform-specific button order before they are
    // added.
    SwingFunctions.sortButtons(buttons);
    for(int i = 0; i < buttons.length; i++)
    {
      sc.add(buttons[i]);
    }
    pane.add(sc, BorderLayout.SOUTH);

    // set the keys ENTER (approve changes) and ESC (cancel)
    InputMap im = pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap am = pane.getActionMap();

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "approve");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
    am.put("approve", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // do nothing with "e"
        okButton.doClick();
      }
    });
    am.put("cancel", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // do nothing with "e"
        cancelButton.doClick();
      }
    });

    // specific keys for the select mode
    im = defaultRadio.getInputMap();
    am = defaultRadio.getActionMap();

    // select the plus trial with the DOWN key
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "selectNext");
    am.put("selectNext", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        if(defaultRadio.isSelected())
        {
          defaultRadio.setSelected(false);
          plusRadio.setSelected(true);
          plusRadio.requestFocus();
        }
      }
    });
    im = plusRadio.getInputMap();
    am = plusRadio.getActionMap();

    // select the default trial with the UP key
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "selectPrevious");
    am.put("selectPrevious", new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        if(plusRadio.isSelected())
        {
          plusRadio.setSelected(false);
          defaultRadio.setSelected(true);
          defaultRadio.requestFocus();
        }
      }
    });

    // Enter works both through the default button and through the input map binding above.
    getRootPane().setDefaultButton(okButton);
    pack();
    // center the dialog for parent
    if(parent != null)
    {
      setLocationRelativeTo(parent);
    }
    setVisible(true);
  }

  /**
   * Get the chosen trial type.
   * 
   * @return one of the values {@link #TRIAL_NONE}, {@link #TRIAL_DEFAULT} or {@link #TRIAL_PLUS}.
   */
  public int getChoosenType()
  {
    return chosenType;
  }

  /**
   * {@inheritDoc}
   */
  public void actionPerformed(ActionEvent e)
  {
    // Closing the window with its close button never reaches this method, so chosenType keeps its
    // initial TRIAL_NONE.
    if(cancelButton.equals(e.getSource()))
    {
      chosenType = TRIAL_NONE;
      dispose();
    }
    else if(okButton.equals(e.getSource()))
    {
      // Reset first, so TRIAL_NONE is returned if neither radio is selected.
      chosenType = TRIAL_NONE;
      if(defaultRadio.isSelected())
      {
        chosenType = TRIAL_DEFAULT;
      }
      else if(plusRadio.isSelected())
      {
        chosenType = TRIAL_PLUS;
      }
      dispose();
    }
  }
}
