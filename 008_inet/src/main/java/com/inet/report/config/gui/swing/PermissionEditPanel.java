package com.inet.report.config.gui.swing;

import com.inet.lib.swing.control.ControlPanel;
import com.inet.lib.swing.control.Message;
import com.inet.report.config.i18n.Localizer;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This panel is used to edit the permission's name and the bits. It is shown in the dialog that is shown when adding or editing a permission.
 */
public class PermissionEditPanel extends ControlPanel {

    /** Label for name field */
    private JLabel nameLabel = new JLabel("Name:");

    /** Text field for permission name */
    private JTextField nameField = new JTextField();

    /** Check box for permission visible bit */
    private JCheckBox visibleBox = new JCheckBox(Localizer.translate("Permission.visible"));

    /** Check box for permission write bit */
    private JCheckBox writeBox = new JCheckBox(Localizer.translate("Permission.write"));

    /** Check box for permission execute bit */
    private JCheckBox executeBox = new JCheckBox(Localizer.translate("Permission.execute"));

    /** Label for permission description field */
    private JLabel descLabel = new JLabel(Localizer.translate("Permission.nameDesc"));

    /** Reference to the PermissionTreeNode that this panel is used to edit */
    private PermissionTreeNode editedNode;

    /** parent node of the edited node */
    private PermissionTreeNode parentNode;

    /** boolean indicating whether changes made in the panel shall be abandoned */
    private boolean cancelled = false;

    /**
     * Create a new panel to edit a permission or restriction
     * 
     * @param parentNode
     *            parent of edited node
     * @param node
     *            permission/restriction tree node to edit
     * @param editExisting
     *            true to edit an existing node, false to edit a newly created one
     */
    protected PermissionEditPanel(PermissionTreeNode parentNode, PermissionTreeNode node, boolean editExisting) {
        // Visible, write and execute bits are 4, 2 and 1; for example bits 5 checks visible and
        // execute.
        super("");
        this.editedNode = node;
        this.parentNode = parentNode;
        nameField.setText(node.toString());
        visibleBox.setSelected(((node.getBits() & 4) == 4));
        writeBox.setSelected(((node.getBits() & 2) == 2));
        executeBox.setSelected(((node.getBits() & 1) == 1));

        // For a newly created node the whole name is preselected, so typing replaces the suggested
        // name.
        if (!editExisting) {
            nameField.setSelectionStart(0);
            nameField.setSelectionEnd(nameField.getText().length());
        }

        nameField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent te) {
            }

            @Override
            public void insertUpdate(DocumentEvent te) {
                // Each insert or removal re-verifies the name and so updates the commit button.
                // Attribute only changes are ignored.
                requestVerify();
            }

            @Override
            public void removeUpdate(DocumentEvent te) {
                requestVerify();
            }

        });

        buildLayout();
    }

    private void buildLayout() {
        setLayout(new BorderLayout(5, 5));
        JPanel northPane = new JPanel();
        northPane.setLayout(new BorderLayout(5, 0));
        northPane.add(nameLabel, BorderLayout.WEST);
        northPane.add(nameField, BorderLayout.CENTER);

        JPanel centerPane = new JPanel();

        centerPane.setLayout(new BoxLayout(centerPane, BoxLayout.Y_AXIS));
        centerPane.add(descLabel);
        centerPane.add(Box.createRigidArea(new Dimension(0, 15)));
        centerPane.add(visibleBox);
        centerPane.add(writeBox);
        centerPane.add(executeBox);
        add(northPane, BorderLayout.NORTH);
        add(centerPane, BorderLayout.CENTER);
        setBorder(new EmptyBorder(10, 10, 10, 10));

    }

    /**
     * Check if a permission dialog that contains this panel has been cancelled
     * 
     * @return true if the dialog has been cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void rollback() {
        cancelled = true;
    }

    /**
     * Verify that the name is not empty and not used by another child of the parent.
     */
    @Override
    public Message verify(boolean always) {
        // With no parent there are no siblings to compare against, so any name, even an empty one,
        // passes.
        if (parentNode == null) {
            return null;
        }
        String value = "";
        String preValue = nameField.getText();
        if (preValue != null) {
            value = preValue;
        }
        value = value.trim();

        // An empty name after trimming disables commit and returns a message with code -1.
        if (value.equalsIgnoreCase("")) {
            Message str = new Message(-1, Localizer.translate("Permission.UserRoleExists"));
            firePropertyChange("COMMIT", null, "DISABLE");
            return str;
        }
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            // Sibling names are compared case insensitively; keeping the node's own name in any
            // case variant still passes.
            if (value.equalsIgnoreCase(parentNode.getChildAt(i).toString())
                && !editedNode.toString().equalsIgnoreCase(value)) {
                // A duplicate disables commit and returns a message with code 1.
                Message str = new Message(1, Localizer.translate("Permission.UserRoleExists"));
                firePropertyChange("COMMIT", null, "DISABLE");
                return str;
            }
        }

        firePropertyChange("COMMIT", null, "ENABLE");
        return null;
    }

    @Override
    public void commit() {
        // The bits are rebuilt from the check boxes: visible 4, write 2, execute 1, so all three
        // give 7.
        int bits = 0;
        if (visibleBox.isSelected()) {
            bits = bits | 4;
        }
        if (writeBox.isSelected()) {
            bits = bits | 2;
        }
        if (executeBox.isSelected()) {
            bits = bits | 1;
        }
        editedNode.setBits(bits);
        // The untrimmed field text is stored as the name.
        editedNode.setName(nameField.getText());
    }

    @Override
    public int getButtons() {
        return 3;
    }

}
