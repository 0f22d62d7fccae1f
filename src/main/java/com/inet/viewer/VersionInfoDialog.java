package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;
import com.inet.viewer.widgets.Spacer;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Skeleton for the information dialog.
 */
public class VersionInfoDialog extends JDialog {

    private JButton okButton = new JButton(MessageLookup.getMessage("ok"));

    private JLabel ccVersionLabel = new JLabel(MessageLookup.getMessage("VersionInfo.cc"));

    /**
     * Holds the value read at construction and is overwritten on every showing, where a null value
     * becomes unknown.
     */
    private JLabel ccVersionValue = new JLabel(ViewerUtils.getCCVersion());

    private JLabel viewerVersionLabel = new JLabel(MessageLookup.getMessage("VersionInfo.viewer"));

    private JLabel viewerVersionValue = new JLabel(SwingReportViewer.getVersion());

    private JLabel javaVersionLabel = new JLabel(MessageLookup.getMessage("VersionInfo.java"));

    /**
     * Filled in buildLayout from system properties; it stays empty if reading them fails, and then
     * its row is left out.
     */
    private JLabel javaVersionValue = new JLabel("");

    private JLabel javaVmLabel = new JLabel(MessageLookup.getMessage("VersionInfo.javaVM"));

    private JLabel javaVmValue = new JLabel("");

    private JLabel protocolLabel = new JLabel(MessageLookup.getMessage("VersionInfo.protocol"));

    private JLabel protocolValue = new JLabel(ViewerUtils.getProtocolVersion());

    private JLabel copyrightLabel = new JLabel("Copyright 2002-2014 Acme Reports Ltd., Sampletown");

    /**
     * Kept in a field so that setVisible(false) removes the same instance that buildLayout
     * registered.
     */
    private KeyEventDispatcher escapeDispatcher;

    /**
     * Creates the dialog with java.awt.Dialog as parent element.
     *
     * @param owner java.awt.Dialog
     * @throws HeadlessException
     */
    public VersionInfoDialog(final Dialog owner) throws HeadlessException {
        // Modal, so setVisible(true) blocks the caller until the dialog is hidden.
        super(owner, true);
        createKeyDispatcher();
        buildLayout();
    }

    /**
     * Creates the dialog with java.awt.Frame as parent element.
     *
     * @param owner
     * @throws HeadlessException
     */
    public VersionInfoDialog(final Frame owner) throws HeadlessException {
        // Same steps as the Dialog constructor; the handler has to exist before buildLayout
        // registers it.
        super(owner, true);
        createKeyDispatcher();
        buildLayout();
    }

    /**
     * Inits the keyevent dispatcher.
     */
    private void createKeyDispatcher() {
        escapeDispatcher = new KeyEventDispatcher() {
            public boolean dispatchKeyEvent(KeyEvent e) {
                // getKeyCode is checked, so key presses and releases of Escape both match;
                // returning true stops the event from going on, while other keys pass through
                // unchanged.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    setVisible(false);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Defines layout of component and Dialog.
     */
    private void buildLayout() {

        setTitle(MessageLookup.getMessage("info"));

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        JPanel versionPanel = new JPanel();
        versionPanel.setLayout(new GridBagLayout());
        // Each grid cell gets 5 pixels above and 10 at each side, with no gap below.
        Insets insets = new Insets(5, 10, 0, 10);

        ccVersionLabel.setName("VlblCCVersion");
        viewerVersionLabel.setName("VlblViewerVersion");
        ccVersionValue.setName("ccVersionValue");
        javaVersionLabel.setName("VlblJavaVersion");
        protocolValue.setName("VlblprotocolVersion");
        copyrightLabel.setName("VlblCopyright");

        try {
            // System.getProperty can throw under a security manager; the catch logs it and leaves
            // the text empty. A missing property gives the text null, not an empty string, so its
            // row still shows.
            javaVersionValue.setText(System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
            javaVmValue.setText(System.getProperty("java.vm.version") + " (" + System.getProperty("java.vm.name") + ")");
        } catch (Throwable e) {
            ViewerUtils.printStackTrace(e);
        }

        // Rows 1 to 5 each pair a label in column 0 with its value in column 1; weightx 1.0 splits
        // any spare width between both columns.
        versionPanel.add(ccVersionLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0 /* weighty */
                , GridBagConstraints.NORTHWEST /* anchor */
                , GridBagConstraints.NONE /* fill */
                , insets, 0 /* padx */
                , 0 /* pady */));
        versionPanel.add(ccVersionValue, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0 /* weighty */
                , GridBagConstraints.NORTHWEST /* anchor */
                , GridBagConstraints.NONE /* fill */
                , insets, 0 /* padx */
                , 0 /* pady */));
        versionPanel.add(viewerVersionLabel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0 /* weighty */
                , GridBagConstraints.NORTHWEST /* anchor */
                , GridBagConstraints.NONE /* fill */
                , insets, 0 /* padx */
                , 0 /* pady */));
        versionPanel.add(viewerVersionValue, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0 /* weighty */
                , GridBagConstraints.NORTHWEST /* anchor */
                , GridBagConstraints.NONE /* fill */
                , insets, 0 /* padx */
                , 0 /* pady */));
        // The value is added before its label, but only gridx and gridy decide placement, so row 3
        // still shows the label first.
        versionPanel.add(protocolValue, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0 /* weighty */
                , GridBagConstraints.NORTHWEST /* anchor */
                , GridBagConstraints.NONE /* fill */
                , insets, 0 /* padx */
                , 0 /* pady */));
        versionPanel.add(protocolLabel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0 /* weighty */
                , GridBagConstraints.NORTHWEST /* anchor */
                , GridBagConstraints.NONE /* fill */
                , insets, 0 /* padx */
                , 0 /* pady */));
        // Rows 4 and 5 are added only when their text is not empty, which is the case only when
        // reading the properties failed before setting it.
        if (javaVersionValue.getText().length() != 0) {
            versionPanel.add(javaVersionLabel, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0 /* weighty */
                    , GridBagConstraints.NORTHWEST /* anchor */
                    , GridBagConstraints.NONE /* fill */
                    , insets, 0 /* padx */
                    , 0 /* pady */));
            versionPanel.add(javaVersionValue, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0 /* weighty */
                    , GridBagConstraints.NORTHWEST /* anchor */
                    , GridBagConstraints.NONE /* fill */
                    , insets, 0 /* padx */
                    , 0 /* pady */));
        }
        if (javaVmValue.getText().length() != 0) {
            versionPanel.add(javaVmLabel, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0 /* weighty */
                    , GridBagConstraints.NORTHWEST /* anchor */
                    , GridBagConstraints.NONE /* fill */
                    , insets, 0 /* padx */
                    , 0 /* pady */));
            versionPanel.add(javaVmValue, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0 /* weighty */
                    , GridBagConstraints.NORTHWEST /* anchor */
                    , GridBagConstraints.NONE /* fill */
                    , insets, 0 /* padx */
                    , 0 /* pady */));
        }

        // The outer panel uses rows 2 to 5; rows 0 and 1 hold nothing, so GridBagLayout gives them
        // no height.
        panel.add(versionPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0 /* weighty */
                , GridBagConstraints.CENTER /* anchor */
                , GridBagConstraints.NONE /* fill */
                , new Insets(5, 0, 0, 0), 0 /* padx */
                , 0 /* pady */));
        panel.add(copyrightLabel, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0 /* weighty */
                , GridBagConstraints.SOUTHWEST /* anchor */
                , GridBagConstraints.NONE /* fill */
                , new Insets(20, 10, 3, 10), 0 /* padx */
                , 0 /* pady */));
        panel.add(new Spacer(), new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0 /* weighty */
                , GridBagConstraints.CENTER /* anchor */
                , GridBagConstraints.HORIZONTAL /* fill */
                , new Insets(0, 10, 0, 10), 0 /* padx */
                , 0 /* pady */));
        panel.add(okButton, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0 /* weighty */
                , GridBagConstraints.EAST /* anchor */
                , GridBagConstraints.NONE /* fill */
                , new Insets(10, 10, 10, 10), 0 /* padx */
                , 0 /* pady */));

        okButton.setDefaultCapable(true);
        // OK only hides; hiding goes through the overridden setVisible, which also removes the
        // Escape handler.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        // The handler is registered once, here during construction, and not again on each showing.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(escapeDispatcher);

        getContentPane().add(panel);

        // getRootPane searches the button's parents, so this must come after the panel is added;
        // before that it would return null. Enter then triggers OK.
        okButton.getRootPane().setDefaultButton(okButton);

        // pack runs first so setLocationRelativeTo centres the dialog using its final size.
        pack();
        setLocationRelativeTo(this.getParent());
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.Window#setVisible(boolean)
     */
    public void setVisible(boolean b) {
        // Both versions are read again before each showing, with unknown shown in place of null,
        // and the dialog is recentred on its parent.
        if (b) {
            if (ViewerUtils.getCCVersion() != null) {
                ccVersionValue.setText(ViewerUtils.getCCVersion());
            } else {
                ccVersionValue.setText("unknown");
            }
            if (ViewerUtils.getProtocolVersion() != null) {
                protocolValue.setText(ViewerUtils.getProtocolVersion());
            } else {
                protocolValue.setText("unknown");
            }
            setLocationRelativeTo(this.getParent());
        } else {
            // Removing the handler here stops Escape from being consumed while the dialog is
            // hidden.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(escapeDispatcher);
        }
        okButton.requestFocusInWindow();
        // For this modal dialog showing blocks until it is hidden, so the value updates and focus
        // request above are done first.
        super.setVisible(b);
    }

}
