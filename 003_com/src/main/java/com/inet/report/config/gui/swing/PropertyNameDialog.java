/*
 * Collects a name for a new property in a modal dialog and closes with an OK result only after the
 * trimmed name passes all checks. The name must be non-empty, at most 80 characters, not already
 * among the context's property names, and shaped like a Java identifier that may also contain
 * dots. Callers construct it, call showDialog, which blocks until the dialog hides, then read the
 * returned code and getPropertyName. Button clicks reach actionPerformed and Escape releases reach
 * keyReleased; both write the shared result field before hiding the dialog.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.report.config.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog asking for the name of a new property.
 */
public class PropertyNameDialog extends JDialog implements ActionListener, KeyListener {

    /**
     * Serial version UID of this serializable object
     */
    private static final long serialVersionUID = 1L;

    private JDialog owner;

    private JTextField nameField;

    /**
     * Starts as cancel, so closing the dialog without pressing OK, for example from the window
     * frame, still returns BUTTON_CANCEL.
     */
    private int result = BUTTON_CANCEL;

    /**
     * Only used to reject a name already contained in its property names.
     */
    private ConfigContext existingNames;

    public static final int BUTTON_CANCEL = 0;

    public static final int BUTTON_OK = 1;

    public PropertyNameDialog(JDialog owner, ConfigContext keys) {
        super(owner);
        this.owner = owner;
        existingNames = keys;

        setTitle(Messages.getMsg("property_naming.dialogtitle")); //$NON-NLS-1$
        // Being modal makes setVisible(true) in showDialog block until a handler hides the dialog,
        // so the result read afterwards is final.
        setModal(true);
        buildUi();
    }

    public int showDialog() {
        // Packs before positioning so the width and height used for centering are the laid-out
        // sizes rather than zero.
        centerOnOwner();
        setVisible(true);
        return result;
    }

    private void buildUi() {
        // add banner panel
        getContentPane().setLayout(new BorderLayout());
        InetTitlePanel titlepanel = new InetTitlePanel();
        titlepanel.setTitle(Messages.getMsg("property_naming.title")); //$NON-NLS-1$
        titlepanel.setDescription(Messages.getMsg("property_naming.subtitle")); //$NON-NLS-1$
        getContentPane().add(titlepanel, BorderLayout.NORTH);

        // add button panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(LaF.getBorder(1));
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));

        JButton okButton = new JButton(Messages.getMsg("global.ok")); //$NON-NLS-1$
        // actionPerformed tells the buttons apart by these component names, so renaming them
        // breaks the OK and cancel handling.
        okButton.setName("ok"); //$NON-NLS-1$
        okButton.addActionListener(this);
        // The same key listener is added to both buttons, the text field and the dialog, so an
        // Escape release cancels whichever of them has focus.
        okButton.addKeyListener(this);
        buttonPanel.add(okButton);

        JButton cancelButton = new JButton(Messages.getMsg("global.cancel")); //$NON-NLS-1$
        cancelButton.setName("cancel"); //$NON-NLS-1$
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(this);
        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        JPanel center = new JPanel(new GridBagLayout());
        center.setBorder(new EmptyBorder(10, 10, 10, 10));
        center.add(new JLabel(Messages.getMsg("global.name")), new GridBagConstraints(0, 0, 1, 1, 0, 0, //$NON-NLS-1$
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        nameField = new JTextField(20);
        nameField.addKeyListener(this);
        center.add(nameField, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(center, BorderLayout.CENTER);

        // Makes Enter in the text field run the same validation path as clicking OK.
        getRootPane().setDefaultButton(okButton);
        this.addKeyListener(this);
    }

    private void centerOnOwner() {
        pack();
        // Centers on the owner's bounds, for example owner x=100 with width 800 and dialog width
        // 300 gives x = 100 + 400 - 150 = 350.
        setLocation(owner.getLocation().x + owner.getWidth() / 2 - this.getWidth() / 2, owner.getLocation().y
                + owner.getHeight() / 2 - this.getHeight() / 2);
    }

    public String getPropertyName() {
        // Returns the text as typed; the trimming in actionPerformed applies only to the checks.
        return nameField.getText();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof JButton) {
            JButton btn = (JButton)e.getSource();
            if (btn.getName().equals("cancel")) { //$NON-NLS-1$
                result = BUTTON_CANCEL;
                setVisible(false);
            }
            if (btn.getName().equals("ok")) { //$NON-NLS-1$
                // Trimming means a name of only spaces counts as empty.
                String name = nameField.getText().trim();

                // check name size
                if (name.equals("")) { //$NON-NLS-1$
                    JOptionPane.showMessageDialog(this, Messages.getMsg("property_naming.error.noname.msg"), //$NON-NLS-1$
                            Messages.getMsg("property_naming.error.noname.title"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                    return;
                } else if (name.length() > 80) {
                    JOptionPane.showMessageDialog(this, Messages.getMsg("property_naming.error.toolong.msg"), //$NON-NLS-1$
                            Messages.getMsg("property_naming.error.toolong.title"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                    return;
                }

                // check name
                if (existingNames.getPropertyNames().contains(name)) {
                    JOptionPane.showMessageDialog(this, Messages.getMsg("property_naming.error.duplicate.msg"), //$NON-NLS-1$
                            Messages.getMsg("property_naming.error.duplicate.title"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                    return;
                }

                // check if the name is allowed
                boolean nameAllowed = true;
                // pos is the 1-based position of the first rejected character, and pos - 1 indexes
                // it back for the message. For "my-prop" the hyphen sits at count 2, so pos is 3
                // and the message ends with 3 '-'.
                int pos = -1;
                int count = 0;
                for (char c : name.toCharArray()) {
                    if (count == 0) {
                        // The first character must be able to start a Java identifier, so "1abc"
                        // is rejected at position 1.
                        if (!Character.isJavaIdentifierStart(c)) {
                            nameAllowed = false;
                            pos = count + 1;
                            break;
                        }
                    } else {
                        // After the first character dots are accepted too, which allows names such
                        // as "report.title" while a leading dot still fails.
                        if (!Character.isJavaIdentifierPart(c) && c != '.') {
                            nameAllowed = false;
                            pos = count + 1;
                            break;
                        }
                    }
                    count++;
                }
                if (nameAllowed) {
                    result = BUTTON_OK;
                    setVisible(false);
                } else {
                    JOptionPane.showMessageDialog(this, Messages.getMsg("property_naming.error.nameNotAllowed.msg") //$NON-NLS-1$
                            + " " + pos + " '" + name.charAt(pos - 1) + "'", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            Messages.getMsg("property_naming.error.nameNotAllowed.title"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                    return;
                }

            }
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Escape cancels on key release, leaving the result at BUTTON_CANCEL even if OK validation
        // had shown errors before.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            result = BUTTON_CANCEL;
            setVisible(false);
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

}
