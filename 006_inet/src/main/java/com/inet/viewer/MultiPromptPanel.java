package com.inet.viewer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.inet.viewer.i18n.MessageBundle;
import com.inet.viewer.widgets.Spacer;

/**
 * This panel holds the logic for a prompt that supports the selection of multiple values.
 */
public class MultiPromptPanel extends JPanel implements PromptComponent {

    /**
     * The prompt data object that is the backend for this GUI object
     */
    private PromptData promptData;

    /**
     * The value list of the prompt
     */
    private JList valueList = new JList();

    /**
     * A scrollpane for the valueList
     */
    private JScrollPane listScroll = new JScrollPane(valueList);

    /**
     * The button "Remove"
     */
    private JButton removeButton;

    /**
     * The button "Add"
     */
    private JButton addSingleButton;

    /**
     * The button "Add" for ranges
     */
    private JButton addRangeButton;

    /**
     * The component that allow the input of a single value
     */
    private PromptValueProvider singleEditor;

    /**
     * The component that allow the input of a range
     */
    private PromptHost rangeEditor;

    /**
     * The panel that contains the input components
     */
    private JPanel inputPanel = new JPanel();

    /**
     * The ViewerAction to remove values
     */
    private ViewerAction removeAction = new ViewerAction("prompt.remove_value", "delete.gif") {

        @Override
        public void actionPerformed(ActionEvent e) {
            removeSelectedValues();
        }

    };

    /**
     * Create a new multi prompt panel with and wrap the given prompt data
     *
     * @param dialog     the parent of this component
     * @param promptData the prompt data model for this GUI element
     */
    public MultiPromptPanel(JDialog dialog, PromptData promptData) {
        // A prototype value makes the list size its cells from this one string instead of
        // measuring every element, so the list width does not follow its contents.
        valueList.setPrototypeCellValue("Blablablabalbalbalbalbalbalbalbalbla");
        this.promptData = promptData;
        setLayout(new GridBagLayout());
        ViewerAction addAction = new ViewerAction("prompt.add_single_value", "next.gif") {

            @Override
            public void actionPerformed(ActionEvent e) {
                addSingleValue();
            }

        };

        ViewerAction addRangeAction = new ViewerAction("prompt.add_range_value", "next.gif") {

            @Override
            public void actionPerformed(ActionEvent e) {
                addRangeValue();
            }

        };

        removeButton = DialogUtils.createButton(removeAction);
        addSingleButton = DialogUtils.createButton(addAction);
        addSingleButton.setName("btnAddSingleValue");
        addRangeButton = DialogUtils.createButton(addRangeAction);
        addRangeButton.setName("btnAddRangeValue");
        inputPanel.setLayout(new GridBagLayout());
        int inputRow = 0;

        if (promptData.isDiscrete()) {
            // normal single selected value
            singleEditor =
                DialogUtils.createPromptPanel(dialog, promptData, promptData.getDefaultValuesField().size() > 0);
            // The discrete editor must be a PromptPanel, since its editor and layout slot are used
            // below.
            PromptPanel promptPanel = (PromptPanel)singleEditor;
            inputPanel.add(promptPanel, new GridBagConstraints(0, inputRow, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 5), 0, 0));
            // The row counter advances after the single-value row, so a following spacer or range
            // row goes beneath it.
            inputPanel.add(addSingleButton, new GridBagConstraints(1, inputRow++, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            if (promptPanel.getEditor().isComboBox()) {
                // This is a bit complicated since the comboBox has its own ENTER key
                // we must not add an additional value if the ENTER key is consumed by the combo box itself
                promptPanel.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {

                    // Only a plain Enter counts. The editor component's parent must be a
                    // MultiSelectBox or the cast below fails.
                    @Override
                    public void keyReleased(KeyEvent e) {
                        // add value only if the combo box is not selected.
                        if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0) {
                            // get the combo box that contains the editor component
                            MultiSelectBox mp = (MultiSelectBox)e.getComponent().getParent();
                            // if the combo box is in multi select mode the ENTER key press will popup or close the
                            // value list of the combo box
                            if (!mp.isMultiSelect() || !mp.getPopupMenu().isVisible()) {
                                addSingleValue();
                            }
                        }
                    }
                });
            }
            // A spacer separates the two editors only when both a single and a range editor are
            // shown.
            if (promptData.isRange()) {
                inputPanel.add(new Spacer(), new GridBagConstraints(0, inputRow++, 2, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
            }
        }

        // add a range value
        if (promptData.isRange()) {
            // The range row uses the current inputRow, which is row 0 when the prompt is not
            // discrete.
            rangeEditor = new RangePromptPanel(dialog, promptData);
            inputPanel.add((RangePromptPanel)rangeEditor, new GridBagConstraints(0, inputRow, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
            inputPanel.add(addRangeButton, new GridBagConstraints(1, inputRow, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        }

        removeAction.setEnabled(false);
        valueList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Remove stays disabled until at least one list entry is selected.
                removeAction.setEnabled(valueList.getSelectedIndex() >= 0);
            }
        });

        JPanel valuesPanel = new JPanel(new GridBagLayout());
        valuesPanel.add(new JLabel(MessageBundle.getMsg("prompt.values")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        valuesPanel.add(new JPanel(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        valuesPanel.add(removeButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(inputPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
        add(valuesPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Only the value list takes extra vertical space, so the input and header rows keep their
        // height.
        add(listScroll, new GridBagConstraints(0, 2, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

        // Existing values seed the list: a MultiPromptValue is split into its elements, any other
        // non-null value becomes one entry, and null leaves the list empty.
        DefaultListModel listModel = new DefaultListModel();
        PromptValue origPromptValue = promptData.getPromptValueObject();
        if (origPromptValue instanceof MultiPromptValue) {
            for (Object value : ((MultiPromptValue)origPromptValue).getValues()) {
                // Single values are replaced by what findMatchingValue returns for them against
                // the default values, so the list holds those objects.
                if (value instanceof SinglePromptValue) {
                    value =
                        PromptPanel.findMatchingValue(promptData.getDefaultValuesField(),
                            (SinglePromptValue)value, this.promptData.isChangeable());
                }
                listModel.addElement(value);
            }
        } else if (origPromptValue != null) {
            listModel.addElement(origPromptValue);
        }
        valueList.setModel(listModel);
        // Make del key remove all selected values at once.
        valueList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        // The binding sits in the list's focused input map, so Delete only acts while the list has
        // focus.
        valueList.getActionMap().put("delete", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                removeSelectedValues();
            }
        });
        repaint();

    }

    /**
     * Get the current value of the prompt value panel
     *
     * @return the values entered by hand
     */
    public Vector getValues() {
        // This is a new Vector copy, so changing it does not affect the list.
        Vector values = new Vector();
        int iSize = valueList.getModel().getSize();
        for (int i = 0; i < iSize; ++i) {
            values.add(valueList.getModel().getElementAt(i));
        }
        return values;
    }


    /*
     * (non-Javadoc)
     *
     * @see com.inet.viewer.PromptComponent#validateValues()
     */
    @Override
    public String validateValues() {
        // The first value outside the limits aborts with a message and leaves promptData
        // unchanged. An empty list passes and stores an empty MultiPromptValue.
        for (PromptValue checkValue : (Vector<PromptValue>)getValues()) {
            if (!promptData.withinLimits(checkValue)) {
                String errorString = MessageBundle.getMsg("prompt.isnt_within_limits");
                return errorString + promptData.getRangeExplanationMsg();
            }
        }
        // check ok, so create MPV and set it
        promptData.setValues(new MultiPromptValue(getValues(), "", promptData.getType()));
        // null signals that the values are valid and have been stored.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.viewer.PromptComponent#getPanel()
     */
    @Override
    public JPanel getPanel() {
        return this;
    }

    /**
     * Remove the values that are currently selected in the list.
     */
    private void removeSelectedValues() {
        DefaultListModel listModel = (DefaultListModel)valueList.getModel();
        int[] selectedIndices = valueList.getSelectedIndices();
        // With nothing selected there is nothing to remove, and the selection is left alone.
        if (selectedIndices.length == 0) {
            return;
        }
        // remove them from large to small index, so that we don't have to
        // update the indices.
        for (int i = selectedIndices.length - 1; i >= 0; --i) {
            listModel.removeElementAt(selectedIndices[i]);
        }
        // make sure there is still a selected index left
        int selIndex = Math.min(listModel.getSize() - 1, selectedIndices[0]);
        valueList.setSelectedIndex(selIndex);
        listScroll.repaint();
    }

    /**
     * Check the data in the input component for a range and add the data as new value. The limits of the prompt and the
     * constrains of the input component are checked also.
     */
    private void addRangeValue() {
        try {
            // Any exception, including one from the range editor or the checks below, ends in an
            // error dialog and nothing is added.
            RangePromptValue rpv = rangeEditor.getRangeValue();

            // The start and end values are checked against each other before the prompt limits.
            String errorString =
                ViewerUtils.checkRange(rpv.getStartValue().getValue(), rpv.getEndValue().getValue(), rpv.getType());
            if (errorString != null) {
                throw new Exception(errorString);
            }

            if (!promptData.withinLimits(rpv)) {
                String msg = MessageBundle.getMsg("prompt.isnt_within_limits");
                throw new Exception(msg + "\n" + MessageBundle.getMsg("min") //$NON-NLS-1$
                    + ": " + PromptValue.getValueString(promptData.minValue) + "  " + MessageBundle.getMsg("max") //$NON-NLS-1$ //$NON-NLS-2$
                    + ": " + PromptValue.getValueString(promptData.maxValue)); //$NON-NLS-1$
            }
            addValue(rpv);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(),
                MessageBundle.getMsg("prompt.invalid_value"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Check the data in the input component for a single value and add the data as new value. The limits of the prompt
     * and the constrains of the input component are checked also.
     */
    private void addSingleValue() {
        try {
            PromptValue newPromptValue = singleEditor.getPromptValue();
            // Limits are checked on the whole value before a multi value is split into separate
            // entries.
            if (!promptData.withinLimits(newPromptValue)) {
                String msg = MessageBundle.getMsg("prompt.isnt_within_limits");
                                throw new Exception(msg + "\n" + MessageBundle.getMsg("min") //$NON-NLS-1$
                    + ": " + PromptValue.getValueString(promptData.minValue) + "  " + MessageBundle.getMsg("max") //$NON-NLS-1$ //$NON-NLS-2$
                    + ": " + PromptValue.getValueString(promptData.maxValue)); //$NON-NLS-1$
            }
            // Values of any other type are dropped without a message.
            if (newPromptValue instanceof SinglePromptValue) {
                addValue(newPromptValue);
            } else if (newPromptValue instanceof MultiPromptValue) {
                addValues((MultiPromptValue)newPromptValue);
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(),
                MessageBundle.getMsg("prompt.invalid_value"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Add a prompt value to the value list
     *
     * @param value the value to add
     */
    private void addValue(Object value) {
        DefaultListModel listModel = (DefaultListModel)valueList.getModel();
        // There is no duplicate check, so the same value can be added more than once.
        listModel.addElement(value);
    }

    /**
     * Add multiple values to the value list
     *
     * @param value the values to add
     */
    private void addValues(MultiPromptValue value) {
        for (Object iter : value.getValues()) {
            addValue(iter);
        }
    }
}
