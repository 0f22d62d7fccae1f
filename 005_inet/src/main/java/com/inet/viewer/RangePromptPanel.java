/*
 * Provides a Swing panel for entering a range prompt value: two bound input fields, two checkboxes
 * that mark whether each bound is included, and a combo box of preset ranges taken from the
 * prompt's default values. The constructor builds the combo first, fills the fields from the
 * prompt's current range or else from its first range default, and then lays out the panel and
 * wires the listeners. Picking a preset copies its bounds and flags into the fields. Editing a
 * field or clicking a checkbox rewrites the combo's shown text through syncPresetText.
 * getPromptText validates the input and, only on success, writes the range back into the
 * PromptData.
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

import com.inet.viewer.i18n.Messages;

/**
 * This class holds a range prompt control.<br>
 * There is a lower bound, an upper bound and two tick boxes regarding the inclusion
 * of the lower and upper bound.
 */
public class RangePromptPanel extends JPanel implements PromptView, RangeValueSource {

    private PromptData promptData;

    private PromptPanelBase lowerField;
    private PromptPanelBase upperField;
    /**
     * Its list holds only RangePromptValue entries; it is hidden when there are none, and it also
     * displays a plain text summary of the current input.
     */
    private JComboBox presetCombo;
    private JCheckBox includeLowBox = new JCheckBox(Messages.getMsg("prompt.include_value"));
    private JCheckBox includeHighBox = new JCheckBox(Messages.getMsg("prompt.include_value"));
    /**
     * Kept as a field so syncPresetText can detach and reattach this exact listener.
     */
    private ItemListener presetListener;

    /**
     * Creates a new input panel for a range value.<br>
     * This involves creating a lower bound and upper bound input panel,
     * as well as two tick boxes for specifying the inclusion of the lower and
     * upper bound value.
     *
     * @param dialog the owner dialog of this panel
     * @param promptData the corresponding PromptData of this input panel
     */
    public RangePromptPanel(JDialog dialog, PromptData promptData) {
        this.promptData = promptData;
        // The combo must exist before the branches below select items in it and before buildLayout
        // registers its listener.
        createPresetCombo(this.promptData.getDefaultValuesField());
        lowerField = PromptButtons.createPromptField(dialog, promptData, false);
        upperField = PromptButtons.createPromptField(dialog, promptData, false);

        lowerField.getInputComponent().setToolTipText(Messages.getMsg("prompt.enter_lower_limit"));
        upperField.getInputComponent().setToolTipText(Messages.getMsg("prompt.enter_upper_limit"));
        includeLowBox.setToolTipText(Messages.getMsg("prompt.include_limit"));
        includeHighBox.setToolTipText(Messages.getMsg("prompt.include_limit"));

        // Both bounds count as included unless a current or default range says otherwise.
        includeLowBox.setSelected(true);
        includeHighBox.setSelected(true);

        // A range already chosen for this prompt takes priority over the default values.
        if (this.promptData.setValues != null && this.promptData.setValues instanceof RangePromptValue) {
            //There is a current value selected
            RangePromptValue current = (RangePromptValue)this.promptData.setValues;
            includeLowBox.setSelected(current.isIncludeLow());
            includeHighBox.setSelected(current.isIncludeHigh());

            lowerField.getInputComponent().setValue(current.getStartValue());
            upperField.getInputComponent().setValue(current.getEndValue());
            // Making the combo editable for a moment lets setSelectedItem accept a value that may
            // not be in its list; switching editing off again stops the user from typing into it.
            presetCombo.setEditable(true);
            presetCombo.setSelectedItem(current);
            presetCombo.setEditable(false);
        } else if (this.promptData.getDefaultValuesField() != null && this.promptData.getDefaultValuesField().size() > 0) {
            // Only the first RangePromptValue among the defaults seeds the fields; non-range
            // defaults are skipped.
            Iterator iterator = this.promptData.getDefaultValuesField().iterator();
            while( iterator.hasNext()) {
                PromptValue promptValue = (PromptValue)iterator.next();
                if (promptValue instanceof RangePromptValue) {
                    RangePromptValue defaul = (RangePromptValue)promptValue;
                    includeLowBox.setSelected(defaul.isIncludeLow());
                    includeHighBox.setSelected(defaul.isIncludeHigh());
                    lowerField.getInputComponent().setValue(defaul.getStartValue());
                    upperField.getInputComponent().setValue(defaul.getEndValue());
                    // No item listener is registered yet, so this selection does not fill the
                    // fields; they were set explicitly above.
                    presetCombo.setSelectedItem(defaul);
                    presetCombo.setEditable(false);
                    break;
                }
            }
        }
        buildLayout();
        // Replaces whatever the combo shows with a summary built from the seeded fields.
        syncPresetText();
    }

    /**
     * Copies only the range values into a new list. If none are found, it creates an empty, hidden
     * combo, so presetCombo is set in either branch.
     */
    void createPresetCombo(Vector list) {
        Vector newList = new Vector();
        boolean empty = true;
        if (!list.isEmpty()) {
            Iterator iterator = list.iterator();
            while( iterator.hasNext()) {
                PromptValue next = (PromptValue)iterator.next();
                if (next instanceof RangePromptValue) {
                    newList.add(next);
                    empty = false;
                }
            }
        }

        if (!empty) {
            presetCombo = new JComboBox(newList);
        } else {
            presetCombo = new JComboBox();
            presetCombo.setVisible(false);
        }
    }

    void buildLayout() {
        // Only SELECTED events are handled, because changing the selection also fires a DESELECTED
        // event for the old item. The cast relies on the combo's list holding only range values.
        presetListener = new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    RangePromptValue value = (RangePromptValue)(RangePromptValue)event.getItem();
                    lowerField.getInputComponent().setValue(value.getStartValue());
                    upperField.getInputComponent().setValue(value.getEndValue());
                    includeLowBox.setSelected(value.isIncludeLow());
                    includeHighBox.setSelected(value.isIncludeHigh());
                }
            }
        };
        presetCombo.addItemListener(presetListener);


        // Row 0 holds the lower bound, row 1 the upper bound, and row 2 the combo across all three
        // columns. Only the field column has weightx 1.0, so it takes any extra width.
        setLayout(new GridBagLayout());
        JLabel lowerLabel = new JLabel(Messages.getMsg("prompt.from") + ": ");
        JLabel upperLabel = new JLabel(Messages.getMsg("prompt.to") + ": ");
        add(lowerLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        add(lowerField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        add(includeLowBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

        add(upperLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        add(upperField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        add(includeHighBox, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

        // Typing and deleting fire insertUpdate and removeUpdate. changedUpdate reports attribute
        // changes, which do not change the text, so it is left empty.
        lowerField.addDocumentListener(new DocumentListener() {

            public void changedUpdate(DocumentEvent de) {
            }

            public void insertUpdate(DocumentEvent de) {
                syncPresetText();
            }

            public void removeUpdate(DocumentEvent de) {
                syncPresetText();
            }
        });
        upperField.addDocumentListener(new DocumentListener() {

            public void changedUpdate(DocumentEvent de) {
            }

            public void insertUpdate(DocumentEvent de) {
                syncPresetText();
            }

            public void removeUpdate(DocumentEvent de) {
                syncPresetText();
            }
        });
        // Toggling either checkbox changes the "_" markers in the summary text.
        includeHighBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                syncPresetText();
            }
        });
        includeLowBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                syncPresetText();
            }
        });

        if (presetCombo != null) {
            add(presetCombo, new GridBagConstraints(0, 2, 3, 1, 1, 0,
            GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }
    }

    @Override
    public RangePromptValue getRangeValue() throws Exception {
        // Exceptions thrown by the fields' getValue or by the casts propagate to the caller. The
        // range's type is taken from the lower bound.
        SinglePromptValue lowerVal = (SinglePromptValue)lowerField.getValue();
        SinglePromptValue upperVal = (SinglePromptValue)upperField.getValue();
        boolean includeLow = includeLowBox.isSelected();
        boolean includeHigh = includeHighBox.isSelected();

        return new RangePromptValue(lowerVal,
          upperVal,
          includeLow,
          includeHigh,
          lowerVal.getType());
    }

    /**
     * Returns an eventual error message regarding expected ordering of the high and low bound value.<br>
     * <code>null</code> if there is no error.
     */
    public String getRangeError() {
        try {
            SinglePromptValue lowerVal = (SinglePromptValue)lowerField.getValue();
            SinglePromptValue upperVal = (SinglePromptValue)upperField.getValue();

            // The type code is reduced modulo 128 before the ordering check, so a code of 130 is
            // checked the same way as 2.
            int valueType = promptData.getType() % 128;
            return ViewerUtils.checkRange(lowerVal.getValue(), upperVal.getValue(), valueType);

        } catch (Exception ex) {
            // Any failure while reading or checking the bounds is reported as its message instead
            // of being thrown.
            return ex.getMessage();
        }
    }

    @Override
    public String getPromptText() {
        try {
            // Returns null on success, otherwise a message. The range is built first, so
            // unreadable input ends in the catch. The lower bound's limits are checked before the
            // upper bound's, and the ordering check comes after both.
            RangePromptValue input = getRangeValue();
            String error = getRangeError();
            if (!promptData.withinLimits(lowerField.getValue())) {
                return Messages.getMsg("prompt.isnt_within_limits") + promptData.getRangeExplanationMsg();
            }

            if (!promptData.withinLimits(upperField.getValue())) {
                return Messages.getMsg("prompt.isnt_within_limits") + promptData.getRangeExplanationMsg();
            }

            if (error != null) {
                return error;
            }

            // The value is stored only after every check has passed, so invalid input never
            // replaces the prompt's saved value.
            promptData.setValues(input);
            return null;
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    void syncPresetText() {
        // The summary puts "_" before "to" when the lower bound is excluded and after it when the
        // upper bound is excluded. For example, "1" and "5" with only the lower bound excluded
        // gives "1 _to 5", and with both included gives "1 to 5".
        String presetText = "";
        String tmp = lowerField.getText() + " ";
        if (!includeLowBox.isSelected()) {
            tmp += "_";
        }     
        tmp += "to";
        if (!includeHighBox.isSelected()) {
            tmp += "_";
        } 
        tmp += " ";
        presetText = tmp + upperField.getText();
        // The listener is detached while the String is selected; otherwise the listener would
        // receive the String and fail to cast it to RangePromptValue. It is reattached once the
        // text is set.
        presetCombo.removeItemListener(presetListener);
        presetCombo.setEditable(true);
        presetCombo.setSelectedItem(presetText);
        presetCombo.setEditable(false);
        presetCombo.addItemListener(presetListener);
    }

    @Override
    public JPanel getPromptPanel() {
        // The panel itself serves as the prompt's view component.
        return this;
    }
}
