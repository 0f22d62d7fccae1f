/*
 * Lets the user build a list of prompt values. Depending on the prompt data it shows an input row
 * for single values, one for ranges, or both, each with an add button, above a list seeded from
 * the values already set on the prompt. Adding checks the entered value against the prompt's
 * limits and reports a failure in an error dialog. The remove button or the Delete key drops the
 * selected entries. getTitle checks every listed value and, only if all pass, stores the list back
 * into the prompt data as a PromptValueList.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;
import com.inet.viewer.widgets.Spacer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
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

/**
 * Implements PromptComponent by returning itself from getPanel and by using getTitle to check and
 * store the values.
 */
public class ListValuesPanel extends JPanel implements PromptComponent {
    /**
     * The prompt data.
     */
    private PromptData promptData;
    /**
     * The list showing the values.
     */
    private JList valueList = new JList();
    /**
     * The scrollpane containing the valueList
     */
    private JScrollPane listScrollPane = new JScrollPane(valueList);
    /**
     * The button to remove a selected value from the list.
     */
    private JButton removeButton;
    /**
     * The button to add a list value.
     */
    private JButton addSingleButton;
    /** 
     * The button to add a range value.
     */
    private JButton addRangeButton;
    /**
     * The component to enter a single value.
     */
    private PromptValueProvider singlePanel;
    /**
     * The component to enter a range value.
     */
    private RangeValueProvider rangePanel;
    /**
     * The panel containing the input components.
     */
    private JPanel inputPanel = new JPanel();
    /**
     * The action to remove a selected value.
     */
    private ViewerAction removeAction =
            new ViewerAction("prompt.remove_value", "delete.gif") {

                // The same action drives the remove button, and its enabled state follows the list
                // selection.
                public void actionPerformed(ActionEvent evt) {
                    removeSelected();
                }
            };

    /**
     * Constructor
     *
     * @param d the dialog
     * @param pd the prompt data
     */
    public ListValuesPanel(JDialog d, PromptData pd) {
        // With a prototype value, JList sizes every cell from this one string instead of measuring
        // each element, which gives a fixed cell width and height.
        valueList.setPrototypeCellValue("Blablablabalbalbalbalbalbalbalbalbla");
        promptData = pd;
        setLayout(new GridBagLayout());

        ViewerAction addSingleAction =
                new ViewerAction("prompt.add_single_value", "next.gif") {

                    public void actionPerformed(ActionEvent evt) {
                        addSingleValue();
                    }
                };
        ViewerAction addRangeAction =
                new ViewerAction("prompt.add_range_value", "next.gif") {

                    public void actionPerformed(ActionEvent evt) {
                        addRangeValue();
                    }
                };
        removeButton = SwingViewerUtils.createToolBarButton(removeAction);
        addSingleButton = SwingViewerUtils.createToolBarButton(addSingleAction);
        addSingleButton.setName("btnAddSingleValue");
        addRangeButton = SwingViewerUtils.createToolBarButton(addRangeAction);
        addRangeButton.setName("btnAddRangeValue");
        inputPanel.setLayout(new GridBagLayout());
        int y = 0;

        if (pd.isDiscrete()) {

            // The third argument is true only when the prompt has default values.
            singlePanel = SwingViewerUtils.createSinglePromptPanel(d, pd,
                    pd.getDefaultValueList().size() > 0);
            // The cast assumes the factory returns a PromptPanel; anything else throws
            // ClassCastException.
            PromptPanel sp = (PromptPanel) singlePanel;
            inputPanel.add(sp,
                    new GridBagConstraints(0, y, 1, 1, 1, 0,
                            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 10, 5), 0, 0));
            // y++ moves the next row down, so later rows do not overlap this one.
            inputPanel.add(addSingleButton,
                    new GridBagConstraints(1, y++, 1, 1, 0, 0,
                            GridBagConstraints.NORTH, GridBagConstraints.NONE,
                            new Insets(0, 0, 0, 0), 0, 0));
            // Adding with Enter is wired only when the input field sits inside a MultiSelectBox.
            if (sp.getInputField().getInputField().getParent() instanceof MultiSelectBox) {

                sp.getInputField().getInputField().addKeyListener(new KeyAdapter() {

                    @Override
                    public void keyReleased(KeyEvent evt) {
                        if (evt.getKeyCode() == KeyEvent.VK_ENTER
                                && evt.getModifiers() == 0) {
                            MultiSelectBox cb = (MultiSelectBox) evt.getComponent().getParent();
                            // Enter adds the value unless a multi-select box still has its popup
                            // open; in that case Enter is left to the popup.
                            if (!cb.isMultiSelect() || !cb.getPopupMenu().isVisible()) {
                                addSingleValue();
                            }
                        }
                    }
                });
            }
            // A spacer row separates the two input rows only when both single and range input are
            // shown.
            if (pd.isRange()) {
                inputPanel.add(new Spacer(),
                        new GridBagConstraints(0, y++, 2, 1, 1, 0,
                                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 10, 0), 0, 0));
            }
        }
        // The range row lands at y=0 when the prompt is not discrete, or at y=2 when it follows
        // the single row (0) and the spacer (1).
        if (pd.isRange()) {
            rangePanel = new RangePromptPanel(d, pd);
            inputPanel.add((RangePromptPanel) rangePanel,
                    new GridBagConstraints(0, y, 1, 1, 1, 0,
                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 5, 5), 0, 0));
            inputPanel.add(addRangeButton,
                    new GridBagConstraints(1, y, 1, 1, 0, 0,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE,
                            new Insets(0, 0, 5, 0), 0, 0));
        }
        // The action stays disabled until something is selected; the listener below keeps it in
        // step with the selection.
        removeAction.setEnabled(false);
        valueList.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent evt) {
                removeAction.setEnabled(valueList.getSelectedIndex() >= 0);
            }
        });
        JPanel listTitlePanel = new JPanel(new GridBagLayout());
        listTitlePanel.add(new JLabel(MessageLookup.getMessage("prompt.values")),
                new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        // An empty panel takes all the horizontal weight, which pushes the remove button to the
        // right edge.
        listTitlePanel.add(new JPanel(),
                new GridBagConstraints(1, 0, 1, 1, 1, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        listTitlePanel.add(removeButton,
                new GridBagConstraints(2, 0, 1, 1, 0, 0,
                        GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        add(inputPanel,
                new GridBagConstraints(0, 0, 1, 1, 1, 0,
                        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 10, 0), 0, 0));
        add(listTitlePanel,
                new GridBagConstraints(0, 1, 1, 1, 0, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        // Only the list gets vertical weight, so it takes all the extra height when the dialog
        // grows.
        add(listScrollPane,
                new GridBagConstraints(0, 2, 1, 2, 1, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 0, 0, 0), 0, 0));
        // Each element of a value list is added in order. A typed element is first replaced by the
        // result of findMatchingValue against the default list. A single non-list value is added
        // as it is, and null leaves the list empty.
        DefaultListModel lm = new DefaultListModel();
        PromptValue psv = pd.getSetValues();
        if (psv instanceof PromptValueList) {
            for (Object element : ((PromptValueList) psv).getValues()) {
                if (element instanceof TypedPromptValue) {
                    element = PromptPanel.findMatchingValue(
                            pd.getDefaultValueList(),
                            (TypedPromptValue) element,
                            promptData.isChangeable());
                }
                lm.addElement(element);
            }
        } else if (psv != null) {
            lm.addElement(psv);
        }
        valueList.setModel(lm);
        // Delete runs the same removal as the remove button.
        valueList.getInputMap()
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        valueList.getActionMap().put("delete", new AbstractAction() {

            public void actionPerformed(ActionEvent evt) {
                removeSelected();
            }
        });
        repaint();
    }

    /**
     * Lists the input.
     *
     * @return the values in the list
     */
    public Vector getValues() {
        // Copies the model's elements in order into a new Vector, so changing the result does not
        // change the list.
        Vector result = new Vector();
        for (int i = 0, size = valueList.getModel().getSize(); i < size; i++) {
            result.add(valueList.getModel().getElementAt(i));
        }
        return result;
    }

    /**
     * Saves the values.
     *
     * @return <code>String</code> the error message, or null if all values are valid
     */
    public String getTitle() {
        // Elements are assumed to be PromptValues. The first one outside the prompt's limits stops
        // the loop, and its message is returned without storing anything.
        Iterator<PromptValue> it = getValues().iterator();
        while (it.hasNext()) {
            PromptValue pm = it.next();
            if (!promptData.isValueValid(pm)) {
                String s = MessageLookup
                        .getMessage("prompt.isnt_within_limits");
                return s + promptData.describeRange();
            }
        }
        // Reached only when every value passed, including when the list is empty; in that case an
        // empty list is stored.
        promptData.setSetValues(
                new PromptValueList(getValues(), "", promptData.getType()));
        return null;
    }

    /**
     * Gets the panel of this component.
     *
     * @return <code>JPanel</code> the panel
     */
    public JPanel getPanel() {
        return this;
    }

    /**
     * Remove the selected value.
     */
    private void removeSelected() {
        DefaultListModel m = (DefaultListModel) valueList.getModel();
        int[] indices = valueList.getSelectedIndices();
        if (indices.length == 0) {
            return;
        }
        // Removes from the highest index down, so earlier removals don't shift indices still to be
        // removed. With [1, 3] selected, removing 1 first would move the old element 3 to index 2.
        for (int i = indices.length - 1; i >= 0; i--) {
            m.removeElementAt(indices[i]);
        }
        // The selection moves to the first removed position, clamped to the new end. For example,
        // 5 items with [1, 3] removed leave 3 items and select index 1. An emptied list gives -1,
        // which selects nothing.
        int indice = Math.min(m.getSize() - 1, indices[0]);
        valueList.setSelectedIndex(indice);
        listScrollPane.repaint();
    }

    /**
     * Adds a range into the list of values.
     */
    private void addRangeValue() {
        try {
            // A failure while reading the range, in the range check or in the limit check always
            // ends in the catch below as an error dialog with the exception's message, and nothing
            // is added.
            RangePromptValue rpv = rangePanel.getRangeValue();
            String err = ViewerUtils
                    .checkRange(rpv.getFrom().getValue(), rpv.getTo().getValue(),
                            rpv.getType());
            if (err != null) {
                throw new Exception(err);
            }
            // Limits are checked only after checkRange reports no error.
            if (!promptData.isValueValid(rpv)) {
                String s = MessageLookup
                        .getMessage("prompt.isnt_within_limits");
                s += "\n"
                        + MessageLookup.getMessage("min")
                        + ": "
                        + PromptValue.describeValue(promptData.minValue)
                        + "  "
                        + MessageLookup.getMessage("max")
                        + ": " + PromptValue.describeValue(promptData.maxValue);
                throw new Exception(s);
            }
            addItem(rpv);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), MessageLookup
                    .getMessage("prompt.invalid_value"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Adds a value into the list of values.
     */
    private void addSingleValue() {
        try {
            // The entry may be a single typed value or a whole value list; it is checked as one
            // value before anything is added.
            PromptValue tpv = singlePanel.getPromptValue();
            if (!promptData.isValueValid(tpv)) {
                String s = MessageLookup
                        .getMessage("prompt.isnt_within_limits");
                s += "\n"
                        + MessageLookup.getMessage("min")
                        + ": "
                        + PromptValue.describeValue(promptData.minValue)
                        + "  "
                        + MessageLookup.getMessage("max")
                        + ": " + PromptValue.describeValue(promptData.maxValue);
                throw new Exception(s);
            }
            // Other PromptValue kinds pass the check but are not added.
            if (tpv instanceof TypedPromptValue) {
                addItem(tpv);
            } else if (tpv instanceof PromptValueList) {
                addAll((PromptValueList) tpv);
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), MessageLookup
                    .getMessage("prompt.invalid_value"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Adds an item to the list of values.
     *
     * @param mo the item
     */
    private void addItem(Object mo) {
        // There is no duplicate check, so the same value can be listed more than once.
        DefaultListModel m = (DefaultListModel) valueList.getModel();
        m.addElement(mo);
    }

    /** 
     * Adds all values of the given list into the list of values.
     *
     * @param lt the value list
     */
    private void addAll(PromptValueList lt) {
        // Each element becomes its own list entry rather than one nested list.
        for (Object pm : lt.getValues()) {
            addItem(pm);
        }
    }
}
