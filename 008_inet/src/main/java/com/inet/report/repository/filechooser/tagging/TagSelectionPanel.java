/*
 * Builds the tag editor of the file chooser: an optional input row with a label, an autocompleting
 * combo box and an add button, above a scrollable area of TagChips for the current resources.
 * setTags rebuilds a TagIndex and redraws the chips. TagAddListener works on this panel's
 * package-private fields to add chips, and getResourceTags and getPendingTags read the result back
 * from the chips' removed marks. The input row and its fields exist only in editable mode.
 */
package com.inet.report.repository.filechooser.tagging;

import com.inet.lib.swing.layout.PageLayout;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TagSelectionPanel extends JPanel {

    boolean editable;
    TagIndex tagIndex;
    JPanel tagsPanel;
    List tags;
    JLabel noTagsLabel;
    TagComboBox tagInput;
    TagComboModel tagModel;
    JButton addButton;
    JScrollPane scrollPane;

    private JPanel inputPanel;
    private JLabel inputLabel;

    /**
     * Clicking a chip copies its name into the input. Adding that name again replaces the chip
     * with a fresh one that covers all resources.
     */
    MouseAdapter chipListener = new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                selectChip(e);
            }

            public void mouseReleased(MouseEvent e) {
                selectChip(e);
            }

            private void selectChip(MouseEvent e) {
                super.mousePressed(e);
                // A label's parent is either the chip or its button row, and both return the tag
                // name from toString.
                if (e.getSource() instanceof JLabel) {
                    tagInput.setText(((JLabel)e.getSource()).getParent().toString());
                } else if (e.getSource() instanceof JPanel) {
                    tagInput.setText(e.getSource().toString());
                }

                // Uses the same three-character minimum as the add action.
                if (tagInput.getText().trim().length() < 3) {
                    addButton.setEnabled(false);
                } else {
                    addButton.setEnabled(true);
                }
            }

        };

    private ActionListener addAction = new TagAddListener(this);

    final ChooserState chooser;

    public TagSelectionPanel(boolean editable, ChooserState chooser) {
        this.editable = editable;
        this.chooser = chooser;
        buildUi();
    }

    /**
     * A null list keeps the current chips. Any other list discards the previous index, including
     * all removed marks.
     */
    public void setTags(List tags) {
        if (tags == null) {
            return;
        }

        this.tags = tags;
        this.tagIndex = new TagIndex(tags, editable);
        refreshChips();
    }

    private void refreshChips() {
        List chips = tagIndex.getChips();
        tagsPanel.removeAll();

        // Without chips a centred placeholder label is shown instead, and TagAddListener removes
        // it before adding the first chip.
        if (chips.size() == 0) {
            noTagsLabel = new JLabel(Messages.getText("gui.label.no.tags"));
            noTagsLabel.setHorizontalAlignment(SwingConstants.CENTER);
            noTagsLabel.setVerticalAlignment(SwingConstants.CENTER);
            tagsPanel.add(noTagsLabel, BorderLayout.CENTER);
        } else {
            tagsPanel.setLayout(new PageLayout(5, 5, false));

            for (Iterator chipIter = chips.iterator(); chipIter.hasNext();) {
                TagChip chip = (TagChip) chipIter.next();
                // Chips react to clicks only in editable mode, where the input field exists.
                if (editable) {
                    chip.addMouseListener(chipListener);
                }
                tagsPanel.add(chip);
            }
        }

        tagsPanel.doLayout();
        tagsPanel.revalidate();
        tagsPanel.repaint();

        scrollPane.doLayout();
    }

    private void buildUi() {
        setLayout(new GridBagLayout());

        if (editable) {
            inputPanel = new JPanel();
            inputPanel.setLayout(new BorderLayout());
            inputPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

            inputLabel = new JLabel(Messages.getText("gui.label.tag"));
            inputLabel.setBorder(new EmptyBorder(0, 0, 0, 5));

            addButton = new JButton(Messages.getText("gui.label.add"));
            addButton.setIcon(new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/undo_16.png")));
            // Enter is bound on key release to the same add action in two places: window-wide on
            // the button and on the combo box.
            addButton.registerKeyboardAction (addAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), JComponent.WHEN_IN_FOCUSED_WINDOW);
            addButton.addActionListener(addAction);
            addButton.setEnabled(false);

            tagInput = new TagComboBox();
            tagInput.registerKeyboardAction(addAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            tagInput.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    updateAddButton();
                }

            });

            tagInput.setEditable(true);
            // Suggestions start from the chooser's tag catalog.
            tagModel = new TagComboModel(chooser.getTagModel());
            tagInput.setModel(tagModel);

            JTextField tf = (JTextField) tagInput.getEditor().getEditorComponent();
            // Document changes keep the add button in step with the text, including completions
            // inserted by the autocomplete listener.
            tf.addKeyListener(new TagAutoCompleteListener(tagInput));
            tf.getDocument().addDocumentListener(new DocumentListener() {

                public void removeUpdate(DocumentEvent e) {
                    updateAddButton();
                }

                public void insertUpdate(DocumentEvent e) {
                    updateAddButton();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateAddButton();
                }

            });

            inputPanel.add(inputLabel, BorderLayout.WEST);
            inputPanel.add(tagInput, BorderLayout.CENTER);
            inputPanel.add(addButton, BorderLayout.EAST);

            add(inputPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
        }

        tagsPanel = new JPanel() {

            public Dimension getPreferredSize() {
                // Relies on the PageLayout that is set just below. The 30-pixel minimum keeps an
                // empty chip area visible.
                Dimension dim = ((PageLayout) getLayout()).getPreferredSize(this);
                // keep a minimum height of 30 pixels
                if (dim.height < 30) {
                    dim.height = 30;
                }
                return dim;
            }

        };

        tagsPanel.setLayout(new PageLayout(5, 5, false));

        // There is no horizontal scroll bar; instead, TagChip caps its own width to the visible
        // area.
        scrollPane = new JScrollPane(tagsPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getHorizontalScrollBar().setBlockIncrement(10);
        scrollPane.getVerticalScrollBar().setBlockIncrement(10);

        if (!editable) {
            scrollPane.setBorder(null);
            scrollPane.setViewportBorder(null);
        }

        // Placed in row 2 with full weight, so the chip area takes all the remaining space below
        // the input row.
        add(scrollPane, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
    }

    private void updateAddButton() {
        if (tagInput.getText().trim().length() < 3) {
            addButton.setEnabled(false);
        } else {
            addButton.setEnabled(true);
        }
    }

    /**
     * Runs the add action directly on the current input, with the same length checks as a button
     * press.
     */
    public void submitInput() {
        addAction.actionPerformed(new ActionEvent(addButton, 0, "allTextToTag"));
    }

    /**
     * Scans the keys with equals instead of doing a map lookup. Returns null when the resource has
     * no entry, for example when it carries no tags, and requires setTags to have been called
     * first.
     */
    public List getResourceTags(DavResource resource) {
        TreeMap resourceTagMap = tagIndex.getResourceTagMap();
        for (Iterator resources = resourceTagMap.keySet().iterator(); resources.hasNext();) {
            DavResource resourceTag = (DavResource)resources.next();
            if (resource.equals(resourceTag)) {
                return (List) resourceTagMap.get(resourceTag);
            }
        }
        return null;
    }

    /**
     * Returns the names of all chips not marked removed, in chip order.
     */
    public List getPendingTags() {
        List chips = tagIndex.getChips();
        List pendingList = new ArrayList();
        for (Iterator chipIter = chips.iterator(); chipIter.hasNext();) {
            TagChip chip = (TagChip) chipIter.next();
            if (!chip.isRemoved()) {
                pendingList.add(chip.toString());
            }
        }

        return pendingList;
    }

}
