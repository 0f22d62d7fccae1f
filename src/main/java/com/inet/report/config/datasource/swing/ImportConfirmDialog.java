/*
 * Asks the user, in a modal dialog, how to resolve a name collision while importing a data source:
 * ignore it, overwrite the existing one or import under a new name. The constructor builds and
 * shows the dialog, and it returns only once the dialog has closed, because setVisible(true) on a
 * modal dialog blocks. Callers then read getSelectedAction and isRemember. The three buttons and
 * Escape each store a choice and the checkbox state before disposing. Closing the window any other
 * way keeps the defaults of ignore and false.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/**
 * This Dialog is shown if a collision is detected during import of data sources. 
 *
 */
public class ImportConfirmDialog implements ActionListener {

    private DialogUtils dialogMsg = DialogUtils.getInstance(Locale.getDefault());

    /**
     * Constant for the selected action ignore
     */
    public static final int TYPE_IGNORE = 0;
    /**
     * Constant for the selected action overwrite
     */
    public static final int TYPE_OVERWRITE = 1;
    /**
     * Constant for the selected action rename
     */
    public static final int TYPE_RENAME = 2;

    private Component parent;
    private String datasourcename;
    private JDialog confirmd = null;
    private JButton btIgnore;
    private JButton btRename;
    private JButton btOverwrite;
    /**
     * Stays TYPE_IGNORE when the dialog is closed from the window frame or is never shown at all.
     */
    private int selectedAction = TYPE_IGNORE;
    private boolean remember = false;
    private JCheckBox cbRemember;
    private boolean multiQuestion;

    /**
     * Create a new instance.
     * @param parent a parent component for the dialog.
     * @param datasourcename the name of the datasource that is imported.
     * @param multiQuestion if true show the remember-button.
     */
    public ImportConfirmDialog(Component parent, String datasourcename, boolean multiQuestion) {
        this.parent = parent;
        this.datasourcename = datasourcename;
        this.multiQuestion = multiQuestion;
        showDialog();
    }

    /**
     * The dialog is built only for a JDialog or JFrame ancestor. For any other window type, or a
     * parent with no window ancestor, confirmd stays null and the method returns without asking,
     * so the caller reads TYPE_IGNORE and false.
     */
    private void showDialog() {
        Window parentWindow = SwingUtilities.getWindowAncestor(parent);
        if (parentWindow instanceof JDialog) {
            JDialog d = (JDialog)parentWindow;
            confirmd = new JDialog(d);
        }
        if (parentWindow instanceof JFrame) {
            JFrame f = (JFrame)parentWindow;
            confirmd = new JDialog(f);
        }
        if (confirmd == null) {
            return;
        }
        // Modal, so setVisible below blocks the constructor until a button, Escape or the close
        // box disposes the dialog.
        confirmd.setModal(true);
        confirmd.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        confirmd.setTitle(dialogMsg.getMsg("dsc.configAlreadyExistsTitle")); //$NON-NLS-1$

        JPanel contentPane = (JPanel)confirmd.getContentPane();
        contentPane.setLayout(new BorderLayout());
        Border b = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        JPanel infoPanel = new JPanel(new BorderLayout());
        infoPanel.setBorder(b);
        infoPanel.add(new JLabel(dialogMsg.getMsg("dsc.configAlreadyExists", datasourcename)), BorderLayout.CENTER); //$NON-NLS-1$

        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.setBorder(LaF.getBorder(1, new Insets(10, 10, 10, 10)));
        // The checkbox is always created because both actionPerformed and the Escape action read
        // it. It is only added to the panel when multiQuestion is set; otherwise the user cannot
        // tick it, so it stays unselected and remember ends up false.
        cbRemember = new JCheckBox(dialogMsg.getMsg("dsc.rememberDecision")); //$NON-NLS-1$
        if (multiQuestion) {
            buttonPanel.add(cbRemember, BorderLayout.WEST);
        }
        JPanel buttonsRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        btIgnore = new JButton(dialogMsg.getMsg("dsc.ignore")); //$NON-NLS-1$
        btIgnore.addActionListener(this);
        buttonsRight.add(btIgnore);
        btRename = new JButton(dialogMsg.getMsg("dsc.rename")); //$NON-NLS-1$
        btRename.addActionListener(this);
        buttonsRight.add(btRename);
        btOverwrite = new JButton(dialogMsg.getMsg("dsc.overwrite")); //$NON-NLS-1$
        btOverwrite.addActionListener(this);
        buttonsRight.add(btOverwrite);
        buttonPanel.add(buttonsRight, BorderLayout.EAST);

        contentPane.add(infoPanel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        // Escape is bound with WHEN_IN_FOCUSED_WINDOW so it works whichever button has focus. It
        // behaves like Ignore but still records the checkbox.
        InputMap iMap = contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap aMap = contentPane.getActionMap();
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape"); //$NON-NLS-1$
        aMap.put("escape", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                selectedAction = TYPE_IGNORE;
                remember = cbRemember.isSelected();
                confirmd.dispose();
            }
        });
        // Pressing Enter picks Rename, because it is the default button.
        confirmd.getRootPane().setDefaultButton(btRename);

        confirmd.pack();
        confirmd.setLocationRelativeTo(parent);
        // Blocks here until the dialog is disposed; the result fields are set by then.
        confirmd.setVisible(true);
    }

    /**
     * @return the selected action
     */
    public int getSelectedAction() {
        return selectedAction;
    }

    /**
     * @return true if this choice should be remembered for all following questions
     */
    public boolean isRemember() {
        return remember;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Identifies the clicked button by comparing the event source. Any other source keeps the
        // previous selection, but the checkbox is still recorded and the dialog still closes.
        if (e.getSource().equals(btIgnore)) {
            selectedAction = TYPE_IGNORE;
        } else if (e.getSource().equals(btOverwrite)) {
            selectedAction = TYPE_OVERWRITE;
        } else if (e.getSource().equals(btRename)) {
            selectedAction = TYPE_RENAME;
        }
        remember = cbRemember.isSelected();
        confirmd.dispose();
    }
}
