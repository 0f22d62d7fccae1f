/*
 * Provides a Swing panel for entering a range prompt value, with two bound editors, an "include"
 * checkbox for each bound, and a combo box of predefined range defaults. The constructor builds
 * the combo first. It then fills the editors and checkboxes from the value already set on the
 * prompt, or else from the first range default. Last it lays out and wires the components. Picking
 * a combo entry copies its bounds into the editors, while typing in a bound or toggling a checkbox
 * rewrites the text the combo shows. validateValue turns the inputs into a RangePromptValue,
 * checks it against the prompt's limits and the bound order, and only then stores it in the prompt
 * data.
 */
package com.inet.viewer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.inet.viewer.i18n.MessageBundle;

public class RangePromptPanel extends JPanel implements PromptComponent, PromptHost {

  private PromptData promptData;
  private PromptPanel lowerBoundField;
  private PromptPanel upperBoundField;
  /**
   * Holds only the RangePromptValue defaults, and is hidden when there are none; it is created
   * before any other step reads it.
   */
  private JComboBox valueCombo;
  private JCheckBox includeLowerCheck = new JCheckBox(MessageBundle.getMsg("prompt.include_value")),
                    includeUpperCheck = new JCheckBox(MessageBundle.getMsg("prompt.include_value"));
  /**
   * Kept as a field so refreshComboText can detach it while it shows plain text, because the
   * listener casts every selected item to RangePromptValue and a String would fail that cast.
   */
  private ItemListener itemListener;

  /**
   * Creates a new prompting panel.
   */

  public RangePromptPanel(final JDialog jd, PromptData pd) {

    promptData = pd;
    // Must run before the seeding below, which calls methods on valueCombo.
    initCombo(promptData.getDefaultValuesField());

    lowerBoundField = DialogUtils.createPromptPanel(jd, promptData, false);
    upperBoundField = DialogUtils.createPromptPanel(jd, promptData, false);

    lowerBoundField.getEditor().setToolTipText(MessageBundle.getMsg("prompt.enter_lower_limit"));
    upperBoundField.getEditor().setToolTipText(MessageBundle.getMsg("prompt.enter_upper_limit"));

    includeLowerCheck.setToolTipText(MessageBundle.getMsg("prompt.include_limit"));
    includeUpperCheck.setToolTipText(MessageBundle.getMsg("prompt.include_limit"));

    includeLowerCheck.setSelected(true);
    includeUpperCheck.setSelected(true);

    RangePromptValue rpv = null;

    // A value already set on the prompt wins over the defaults. The combo is made editable for a
    // moment because a non-editable JComboBox ignores setSelectedItem for an object that is not in
    // its model.
    if (promptData.setValues != null && promptData.setValues instanceof RangePromptValue) {
      rpv = (RangePromptValue) promptData.setValues;
      includeLowerCheck.setSelected(rpv.isIncludeLow());
      includeUpperCheck.setSelected(rpv.isIncludeHigh());
      lowerBoundField.getEditor().setValue(rpv.getStartValue());
      upperBoundField.getEditor().setValue(rpv.getEndValue());
      valueCombo.setEditable(true);
      valueCombo.setSelectedItem(rpv);
      valueCombo.setEditable(false);
    } else if (promptData.getDefaultValuesField() != null &&
               promptData.getDefaultValuesField().size() > 0) {
      // Non-range defaults are skipped, and the loop stops at the first range default it finds.
      Iterator vi = promptData.getDefaultValuesField().iterator();
      PromptValue pv;
      while (vi.hasNext()) {
        pv = (PromptValue) vi.next();
        if (pv instanceof RangePromptValue) {
          rpv = (RangePromptValue) pv;
          includeLowerCheck.setSelected(rpv.isIncludeLow());
          includeUpperCheck.setSelected(rpv.isIncludeHigh());
          lowerBoundField.getEditor().setValue(rpv.getStartValue());
          upperBoundField.getEditor().setValue(rpv.getEndValue());
          valueCombo.setSelectedItem(rpv);
          valueCombo.setEditable(false);
          break;
        }
      }
    }

    layoutComponents();
    // Replaces whatever item the combo shows with text built from the current editors and
    // checkboxes, so the display matches the fields.
    refreshComboText();
  }

  /**
   * The combo is created even when no range default exists, left empty and hidden, so later calls
   * on it still have an object to work with.
   */
  void initCombo(Vector pvv) {
    Vector v = new Vector();
    boolean found = false;
    if (!pvv.isEmpty()) {
      Iterator vi = pvv.iterator();
      while (vi.hasNext()) {
        PromptValue pv = (PromptValue) vi.next();
        if (pv instanceof RangePromptValue) {
          v.add(pv);
          found = true;
        }
      }
    }
    if (found) {
      valueCombo = new JComboBox(v);
    } else {
      valueCombo = new JComboBox();
      valueCombo.setVisible(false);
    }
  }

  void layoutComponents() {

    itemListener = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // Acts only on SELECTED, so the matching DESELECTED event for the previous item changes
        // nothing. Setting the editors fires their document listeners, which then rewrite the
        // combo text.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          RangePromptValue rpv = (RangePromptValue) ((RangePromptValue) e.getItem());
          lowerBoundField.getEditor().setValue(rpv.getStartValue());
          upperBoundField.getEditor().setValue(rpv.getEndValue());
          includeLowerCheck.setSelected(rpv.isIncludeLow());
          includeUpperCheck.setSelected(rpv.isIncludeHigh());
        }
      }
    };
    valueCombo.addItemListener(itemListener);

    setLayout(new GridBagLayout());
    JLabel fromLabel = new JLabel(MessageBundle.getMsg("prompt.from") + ": ");
    JLabel toLabel = new JLabel(MessageBundle.getMsg("prompt.to") + ": ");


    // Row 0 holds the lower bound and row 1 the upper bound, each as label, editor and checkbox.
    // Only the editors have weightx 1, so they take all extra width.
    add(fromLabel, new GridBagConstraints(0,0, 1,1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 5, 0), 0, 0));

    add(lowerBoundField, new GridBagConstraints(1,0, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 5, 5, 5), 0, 0));

    add(includeLowerCheck, new GridBagConstraints(2,0, 1,1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                  new Insets(0, 0, 5, 0), 0, 0));

    add(toLabel, new GridBagConstraints(0,1, 1,1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 5, 0), 0, 0));

    add(upperBoundField, new GridBagConstraints(1,1, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 5, 5, 5), 0, 0));

    add(includeUpperCheck, new GridBagConstraints(2,1, 1,1, 0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                  new Insets(0, 0, 5, 0), 0, 0));

    lowerBoundField.addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        refreshComboText();
      }

      public void removeUpdate(DocumentEvent e) {
        refreshComboText();
      }

      // Attribute-only changes leave the text unchanged, so the displayed range does not need
      // rebuilding.
      public void changedUpdate(DocumentEvent e) {
      }
    });

    upperBoundField.addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        refreshComboText();
      }

      public void removeUpdate(DocumentEvent e) {
        refreshComboText();
      }

      public void changedUpdate(DocumentEvent e) {
      }
    });

    includeUpperCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {refreshComboText();}
    });

    includeLowerCheck.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {refreshComboText();}
    });

    // The combo fills row 2 across all three columns, and it is added even when hidden.
    if(valueCombo != null)
      add(valueCombo, new GridBagConstraints(0,2, 3,1, 1.0,0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                                            new Insets(0, 0, 0, 0), 0, 0));
  }

  @Override
  public RangePromptValue getRangeValue() throws Exception {
    // Both editors must yield SinglePromptValue objects. The range takes its type from the lower
    // bound. A parse failure propagates to the caller.
    SinglePromptValue spv1, spv2;
    try {
      spv1 = (SinglePromptValue) lowerBoundField.getPromptValue();
      spv2 = (SinglePromptValue) upperBoundField.getPromptValue();
      return new RangePromptValue(spv1, spv2, includeLowerCheck.isSelected(), includeUpperCheck.isSelected(), spv1.getType());
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Validates the currently selected range.
   *
   * @return an error message, or null if the range is valid
   */
  public String validateRange() {
    try {
      final SinglePromptValue spv1 = (SinglePromptValue) lowerBoundField.getPromptValue();
      final SinglePromptValue spv2 = (SinglePromptValue) upperBoundField.getPromptValue();

      // The prompt type is reduced modulo 128 before the check, so a type of 130 is passed as 2.
      final int type = promptData.getType() % 128;
      return ViewerUtils.checkRange(spv1.getValue(), spv2.getValue(), type);
    } catch (Exception e) {
      // The exception's message becomes the validation error, for example when an editor cannot
      // parse its text.
      return e.getMessage();
    }
  }

  /**
   * Validates and obtains the currently chosen value(s) on the panel.
   *
   * @return Returns null if the validation succeeded, or an error message describing
   *       the error if it failed.  In the former case, the value will automatically be
   *       set in the prompt data associated with this component.
   */
  @Override
  public String validateValue() {
    try {
      // Building the range first means an unparsable entry ends validation with its own message
      // before the limits are checked.
      final RangePromptValue value = getRangeValue();
      final String rangeCheck = this.validateRange();

      // The checks run in order: lower bound against the limits, then upper bound, then bound
      // order. The first failure is returned.
      if(!promptData.withinLimits(lowerBoundField.getPromptValue()))
        return MessageBundle.getMsg("prompt.isnt_within_limits") + promptData.getRangeExplanationMsg();

      if(!promptData.withinLimits(upperBoundField.getPromptValue()))
        return MessageBundle.getMsg("prompt.isnt_within_limits") + promptData.getRangeExplanationMsg();

      if(rangeCheck != null)
        return rangeCheck;

      // The prompt data is written only after every check has passed.
      promptData.setValues(value);
      return null;
    } catch (Exception e) {
      return e.getMessage();
    }
  }

  void refreshComboText() {
    // With lower "1", upper "10", lower excluded and upper included, the text is "1 _to 10". With
    // both excluded it is "1 _to_ 10".
    String s = lowerBoundField.getText();
    s += " ";

    if (!includeLowerCheck.isSelected()) {
      s += "_";
    }

    s += "to";

    if (!includeUpperCheck.isSelected()) {
      s += "_";
    }

    s += " ";

    s += upperBoundField.getText();

    // The listener is removed so that selecting this String does not reach its RangePromptValue
    // cast. Editable mode lets the combo show a string that is not in its model.
    valueCombo.removeItemListener(itemListener);
    valueCombo.setEditable(true);
    valueCombo.setSelectedItem(s);
    valueCombo.setEditable(false);
    valueCombo.addItemListener(itemListener);
  }

  /**
   * Gets the Swing component associated with the panel.
   *
   * @return the swing panel.
   */
  @Override
  public JPanel getPanel() {
    // The panel serves as its own Swing component.
    return this;
  }
}
