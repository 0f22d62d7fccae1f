/*
 * A text field with a drop-down button that opens a popup list of items. In single mode, choosing
 * an entry puts its text into the field; once the multiple check box is on, the user checks
 * several entries instead. ItemListModel holds every Item plus an optional index map built by
 * prefix filtering, and the popup, both renderers and the field all read that one model. Clicks,
 * and Enter or Space on a row, go through one mouse listener, which either toggles a check or
 * fills the field. refreshDisplay and syncSelectAllCheck then bring the field text, its count
 * overlay, the info label and the select-all box back into line. MultiSelectKeyListener and
 * MultiSelectPopupListener reach private state through the static package accessors at the end.
 */
package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import com.inet.viewer.i18n.Messages;
import com.inet.viewer.widgets.ArrowButton;

public class MultiSelectBox extends JPanel {

    /**
     * Used for rows while multiple mode is on; its preferred height also fixes the row height for
     * both renderers.
     */
    private ListCellRenderer checkItemRenderer = new CheckItemRenderer();

    /**
     * Used for rows in single mode; the multiple check box listener swaps between the two
     * renderers.
     */
    private ListCellRenderer itemRenderer = new ItemRenderer();

    /**
     * When the client property keyed by the multi-selection label string holds an Integer, paints
     * a gray italic count over the normal field content; refreshDisplay sets that property and
     * popupClearListener removes it.
     */
    private JTextField displayField = new JTextField() {

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            Integer count = (Integer)getClientProperty(multiSelectionLabel);
            if (count != null) {
                g.setColor(Color.GRAY);

                // The baseline sits 8 pixels above the bottom edge, so a 24-pixel-high field draws
                // at y 16, with x fixed at 4.
                int height = getHeight() - 8;

                g.setFont(g.getFont().deriveFont(Font.ITALIC));
                // The first {0} in the label is replaced by the count, so 3 checked items put 3 in
                // its place.
                g.drawString(multiSelectionLabel.replaceFirst("\\{0\\}", count.toString()), 4, height);
            }
        }

    };

    private ArrowButton dropDownButton = new ArrowButton(3);

    /**
     * Everywhere else the code casts list.getModel() to ItemListModel, so the list must keep this
     * model.
     */
    private JList list = new JList(new ItemListModel());

    private JCheckBox multipleCheck = new JCheckBox(Messages.getMsg("MultiBox.multiple"));

    private JCheckBox selectAllCheck = new JCheckBox(Messages.getMsg("MultiBox.selectAll"));

    private JLabel infoLabel = new JLabel();

    /**
     * Built lazily by getPopupMenu and null until its first call.
     */
    private JPopupMenu popupMenu;

    /**
     * Shown in the info label and the overlay, and also used as the client property key for the
     * overlay count on displayField.
     */
    private static final String multiSelectionLabel = Messages.getMsg("MultiBox.multiSelection"); //$NON-NLS-1$

    /**
     * Model over all added items; while a filter is active, its rows are a view of entries taken
     * through selectedIndices.
     */
    class ItemListModel extends AbstractListModel {

        /**
         * Holds Item objects in insertion order; addItem appends to it directly.
         */
        private List entries = new ArrayList();

        /**
         * Maps each visible row to its position in entries. Null means no filter, so every entry
         * shows; a zero-length array means a filter that matched nothing.
         */
        private int[] selectedIndices = null;

        public int getSize() {
            return isFiltered() ? selectedIndices.length : entries.size();
        }

        public Object getElementAt(int index) {
            // Checked against the filtered size, so with 2 matching rows index 2 throws even when
            // entries holds more.
            if (index >= 0 && index < getSize()) {
                return entries.get(isFiltered() ? selectedIndices[index] : index);
            }

            throw new IllegalArgumentException("index is out of range " + index); //$NON-NLS-1$
        }

        /**
         * Rebuilds the index map from the entries whose text starts with prefix, case-sensitive.
         * With entries Apple, Banana, Avocado and prefix "A", selectedIndices becomes {0, 2},
         * getSize returns 2 and row 1 maps to Avocado. A null or empty prefix removes the filter.
         */
        public void filterByPrefix(String prefix) {
            // The size before refiltering, used as the range of the change event.
            int count = getSize();
            if (prefix != null && prefix.length() > 0) {
                List collector = new ArrayList();
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i).toString().startsWith(prefix)) {
                        collector.add(new Integer(i));
                    }
                }

                selectedIndices = new int[collector.size()];
                for (int i = 0; i < collector.size(); i++) {
                    selectedIndices[i] = ((Integer)collector.get(i)).intValue();
                }
            } else {
                selectedIndices = null;
            }

            // The select-all box reflects only the visible rows, and those have just changed.
            refreshSelectAll(MultiSelectBox.this);

            fireContentsChanged(this, 0, count - 1);
        }

        public boolean isFiltered() {
            return selectedIndices != null;
        }

        /**
         * Scans all entries rather than only the filtered rows, so checked items hidden by a
         * filter still count.
         */
        public Object[] getCheckedValues() {
            List checked = new ArrayList();
            for (int i = 0; i < entries.size(); i++) {
                Item item = (Item)entries.get(i);
                if (item.isSelected()) {
                    checked.add(item.getValue());
                }
            }

            return checked.toArray();
        }

        /**
         * Only the visible rows are affected, so with a filter active, select all checks just the
         * matching entries.
         */
        public void setAllChecked(boolean value) {
            for (int i = 0; i < getSize(); i++) {
                Item item = (Item)getElementAt(i);
                item.setSelected(value);
            }
        }

        /**
         * Returns true for an empty view, for example a filter that matched nothing.
         */
        public boolean isAllChecked() {
            for (int i = 0; i < getSize(); i++) {
                Item item = (Item)getElementAt(i);
                if (!item.isSelected()) {
                    return false;
                }
            }

            return true;
        }

    };

    /**
     * Wraps one added value together with its checked flag; this flag is separate from the row the
     * JList highlights.
     */
    static class Item {

        private Object value;

        private boolean selected;

        public Item(Object value) {
            super();
            this.value = value;
        }

        public String toString() {
            // A null value shows as empty text, and filterByPrefix and the popup matching compare
            // against that same text.
            return value == null ? "" : value.toString(); //$NON-NLS-1$
        }

        boolean isSelected() {
            return selected;
        }

        void setSelected(boolean selected) {
            this.selected = selected;
        }

        Object getValue() {
            return value;
        }

    };

    public MultiSelectBox() {
        super(new BorderLayout());

        // Layout comes before listeners; addListeners also builds the popup through getPopupMenu.
        layoutComponents();

        addListeners();
    }

    private void layoutComponents() {
        add(displayField, BorderLayout.CENTER);
        add(dropDownButton, BorderLayout.EAST);

        dropDownButton.setName("btnDropDownMultiSelectionCombo"); //$NON-NLS-1$
        list.setName("listMultiSelection"); //$NON-NLS-1$
        multipleCheck.setName("chkMulti"); //$NON-NLS-1$
        selectAllCheck.setName("chkAll"); //$NON-NLS-1$
        infoLabel.setName("lInfo"); //$NON-NLS-1$

        // dropdown button gets the same height as the box
        dropDownButton.setFocusable(false);
        dropDownButton.setArrowMargin(4);
        // The height comes from this box's getPreferredSize, which is the larger of the field and
        // button heights, so the button matches the field.
        dropDownButton.setPreferredSize(new Dimension(dropDownButton.getPreferredSize().width, getPreferredSize().height));
    }

    /**
     * Builds the popup on the first call and returns the same instance afterwards: a scrolling
     * list of six visible rows above a separator and a row holding the multiple box, the
     * select-all box and the info label.
     */
    JPopupMenu getPopupMenu() {
        if (popupMenu == null) {
            JPanel comp = new JPanel(new BorderLayout());

            list.setCellRenderer(itemRenderer);

            list.setVisibleRowCount(6);
            // Single selection here is only the hover and keyboard highlight; checked state lives
            // in each Item.
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            JScrollPane scrollPane = new JScrollPane(list);
            scrollPane.setBorder(null);
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            JPanel southPanel = new JPanel(new BorderLayout());
            southPanel.add(new JSeparator(), BorderLayout.NORTH);
            southPanel.setBackground(list.getBackground());
            JPanel northPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            northPanel.setBackground(list.getBackground());

            Dimension prefSize = multipleCheck.getPreferredSize();
            // Adds 30 pixels of spacing after each check box; the select-all box reuses the
            // multiple box's height.
            multipleCheck.setPreferredSize(new Dimension(prefSize.width + 30, prefSize.height));
            northPanel.add(multipleCheck);
            multipleCheck.setOpaque(false);
            multipleCheck.setFocusable(false);
            northPanel.add(selectAllCheck);
            selectAllCheck.setPreferredSize(new Dimension(selectAllCheck.getPreferredSize().width + 30, prefSize.height));
            // Stays disabled until multiple mode is turned on.
            selectAllCheck.setEnabled(false);
            selectAllCheck.setOpaque(false);
            selectAllCheck.setFocusable(false);
            northPanel.add(infoLabel);
            southPanel.add(northPanel, BorderLayout.CENTER);

            comp.add(scrollPane, BorderLayout.CENTER);
            comp.add(southPanel, BorderLayout.SOUTH);

            // The popup width follows the box's current width, and its height comes from the
            // content.
            popupMenu = new JPopupMenu() {

                public Dimension getPreferredSize() {
                    return new Dimension(MultiSelectBox.this.getSize().width, super.getPreferredSize().height);
                }
            };

            popupMenu.add(comp);
        }
        return popupMenu;
    }

    private void addListeners() {
        // A press that comes within 200 ms of the popup hiding is ignored;
        // MultiSelectPopupListener records that time, so a press arriving just as the popup closes
        // does not reopen it.
        dropDownButton.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                if (!getPopupMenu().isVisible()) {
                    Long l = (Long)getPopupMenu().getClientProperty("KEY_POPUP_INVISIBLE_TIME"); //$NON-NLS-1$
                    // check for 'just becoming invisible - then ignore mouse
                    // event
                    if (l == null || (System.currentTimeMillis() - l.longValue()) > 200) {
                        ((ItemListModel)list.getModel()).filterByPrefix(null);
                        // The filter is cleared just before this, so opening from the button
                        // always lists every entry.
                        setPopupVisible(true);
                        list.requestFocusInWindow();
                    }
                }
            }

        });

        // Handles the arrow keys and type-to-filter for the field.
        displayField.addKeyListener(new MultiSelectKeyListener(this));

        multipleCheck.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                boolean isSel = e.getStateChange() == ItemEvent.SELECTED;
                // Switching renderer turns rows into plain labels or check boxes; the checked
                // flags in the Items are kept either way.
                list.setCellRenderer(isSel ? checkItemRenderer : itemRenderer);

                selectAllCheck.setEnabled(isSel);
                refreshSelectAll(MultiSelectBox.this);
                refreshDisplayFor(MultiSelectBox.this);

                list.repaint();
            }
        });

        selectAllCheck.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // Skipped while syncSelectAllCheck sets the box from model state, so that syncing
                // does not check or uncheck every item.
                if (selectAllCheck.getClientProperty("KEY_OFF_LISTENER") == null) {
                    boolean isSel = e.getStateChange() == ItemEvent.SELECTED;
                    ((ItemListModel)list.getModel()).setAllChecked(isSel);

                    list.repaint();

                    refreshDisplayFor(MultiSelectBox.this);
                }
            }
        });

        // Both renderers use the check box height, so rows keep their height when the mode
        // changes.
        list.setFixedCellHeight(((Component)checkItemRenderer).getPreferredSize().height);

        // Shared by real mouse presses and by the presses synthesized for Enter or Space in the
        // list and Enter in the field; locationToIndex gives -1 when the list is empty.
        MouseAdapter listClickListener = new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                int index = list.locationToIndex(e.getPoint());
                if (index != -1) {
                    Item item = (Item)list.getModel().getElementAt(index);
                    if (isMultiple()) {
                        item.setSelected(!item.isSelected());

                        refreshDisplayFor(MultiSelectBox.this);

                        refreshSelectAll(MultiSelectBox.this);

                        list.repaint();
                    } else {
                        // Single mode closes the popup and copies the item text into the field;
                        // the Items' checked flags are left untouched.
                        setPopupVisible(false);
                        displayField.setText(item.toString());
                    }
                }
            }
        };

        list.addMouseListener(listClickListener);

        list.addMouseMotionListener(new MouseMotionAdapter() {

            // Hovering moves the highlight, and Enter or Space then acts on that highlighted row.
            public void mouseMoved(MouseEvent e) {
                int index = list.locationToIndex(e.getPoint());
                if (index != -1) {
                    list.setSelectedIndex(index);
                    list.repaint();
                }
            }

        });

        // This listener records when the popup closes and returns focus to the field.
        getPopupMenu().addPopupMenuListener(new MultiSelectPopupListener(this));

        list.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                // Reacts only to Enter or Space without modifiers; indexToLocation returns null
                // when no row is highlighted, so nothing happens then.
                if ((e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) && e.getModifiers() == 0) {
                    Point location = list.indexToLocation((list.getSelectedIndex()));
                    if (location != null) {
                        listClickListener.mousePressed(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, location.x,
                                location.y, 1, false, MouseEvent.BUTTON1));
                    }
                }
            }
        });

        // Enter in the field acts on the highlighted row like a click, but only while the popup is
        // open.
        displayField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (getPopupMenu().isVisible()) {
                    Point location = list.indexToLocation((list.getSelectedIndex()));
                    if (location != null) {
                        listClickListener.mousePressed(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, location.x,
                                location.y, 1, false, MouseEvent.BUTTON1));
                    }
                }
            }
        });

        // Removes the count overlay as soon as the user clicks or types in the field, so the gray
        // count does not paint over the new text.
        final ActionListener popupClearListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (displayField.getClientProperty(multiSelectionLabel) != null) {
                    displayField.putClientProperty(multiSelectionLabel, null);
                    displayField.repaint();
                }
            }
        };

        displayField.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                popupClearListener.actionPerformed(null);
            }
        });

        displayField.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                popupClearListener.actionPerformed(null);
            }

            public void keyTyped(KeyEvent e) {
                popupClearListener.actionPerformed(null);
            }
        });
    }

    /**
     * Brings the field and the info label in line with the checked items: none or more than one
     * gives empty text, and exactly one gives its text. In multiple mode with two or more, the
     * count goes to the overlay property and the info label; for example, 3 checked values set the
     * property to 3 and turn {0} into 3.
     */
    private void refreshDisplay() {
        Object[] values = ((ItemListModel)list.getModel()).getCheckedValues();
        boolean showInfo = isMultiple() && values.length > 1;
        displayField.putClientProperty(multiSelectionLabel, isMultiple() && values.length > 1 ? new Integer(values.length) : null);
        switch (values.length) {
        case 0:
            displayField.setText(""); //$NON-NLS-1$
            break;
        case 1:
            displayField.setText(values[0] != null ? values[0].toString() : ""); //$NON-NLS-1$
            break;
        default:
            displayField.setText("");
        }

        infoLabel.setText(showInfo ? multiSelectionLabel.replaceFirst("\\{0\\}", String.valueOf(values.length)) : ""); //$NON-NLS-1$
        displayField.repaint();
    }

    /**
     * Sets the select-all box from isAllChecked while KEY_OFF_LISTENER is set, so its listener
     * ignores any item event this fires. The flag is cleared on a later pass of the event queue,
     * after that synchronous event has been handled.
     */
    private void syncSelectAllCheck() {
        selectAllCheck.putClientProperty("KEY_OFF_LISTENER", Boolean.TRUE); //$NON-NLS-1$
        selectAllCheck.setSelected(((ItemListModel)list.getModel()).isAllChecked());

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                selectAllCheck.putClientProperty("KEY_OFF_LISTENER", null); //$NON-NLS-1$
            }
        });
    }

    public void setPopupVisible(boolean flag) {
        // Does nothing when the popup is already in the requested state; when shown, it opens
        // directly under the box, aligned to its left edge.
        if (flag != getPopupMenu().isVisible()) {
            if (flag) {
                getPopupMenu().show(MultiSelectBox.this, 0, getHeight());
            } else {
                getPopupMenu().setVisible(false);
            }
        }
    }

    public Dimension getPreferredSize() {
        Dimension dimTxt = displayField.getPreferredSize();
        Dimension dimBtn = dropDownButton.getPreferredSize();

        // The width never drops below 400 pixels; the height is the larger of the two parts.
        return new Dimension(Math.max(400, dimTxt.width + dimBtn.width), Math.max(dimTxt.height, dimBtn.height));
    }

    /**
     * Appends straight into entries without firing a list-data event or rebuilding any active
     * filter map.
     */
    public void addItem(Object item) {
        ((ItemListModel)list.getModel()).entries.add(new Item(item));
    }

    public JTextField getTextField() {
        return displayField;
    }

    public boolean isMultiple() {
        return multipleCheck.isSelected();
    }

    public Object[] getSelectedValues() {
        // Multiple mode returns the checked values in entry order; otherwise it returns a
        // one-element array with the field text, which may be typed text that matches no item.
        return isMultiple() ? ((ItemListModel)list.getModel()).getCheckedValues() : new Object[] { displayField.getText() };
    }


    /**
     * Renders an item as a check box.
     */
    private class CheckItemRenderer extends JCheckBox implements ListCellRenderer {

        /**
         * Highlights the row equal to the list's selected index rather than using the isSelected
         * argument; a null value keeps the previous check state and text.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Item item = (Item)value;
            if (item != null) {
                this.setSelected(item.isSelected());
                this.setText(item.toString());
            }
            this.setBackground(list.getSelectedIndex() == index ? list.getSelectionBackground() : list.getBackground());
            return this;
        }
    };

    /**
     * Renders the item with a border.
     */
    private class ItemRenderer extends DefaultListCellRenderer {

        /**
         * Four pixels of left padding for each row.
         */
        private Border border = BorderFactory.createEmptyBorder(0, 4, 0, 0);

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The highlight below goes to this same component, since the superclass returns this
            // renderer itself.
            final JLabel component = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            component.setBorder(border);
            Item item = (Item)value;
            if (item != null) {
                component.setText(item.toString());
            }
            this.setBackground(list.getSelectedIndex() == index ? list.getSelectionBackground() : list.getBackground());
            return component;
        }
    };

    /**
     * These static accessors let the listener classes in this package reach the box's private
     * state.
     */
    static void refreshSelectAll(MultiSelectBox box) {
        box.syncSelectAllCheck();
    }

    static void refreshDisplayFor(MultiSelectBox box) {
        box.refreshDisplay();
    }

    static JCheckBox getSelectAllCheck(MultiSelectBox multiSelectBox) {
        return multiSelectBox.selectAllCheck;
    }

    static ListCellRenderer getItemRenderer(MultiSelectBox multiSelectBox) {
        return multiSelectBox.itemRenderer;
    }

    static ListCellRenderer getCheckItemRenderer(MultiSelectBox multiSelectBox) {
        return multiSelectBox.checkItemRenderer;
    }

    static JTextField getDisplayField(MultiSelectBox multiSelectBox) {
        return multiSelectBox.displayField;
    }

    static JList getList(MultiSelectBox multiSelectBox) {
        return multiSelectBox.list;
    }

    static String getMultiSelectionLabel() {
        return MultiSelectBox.multiSelectionLabel;
    }

}
