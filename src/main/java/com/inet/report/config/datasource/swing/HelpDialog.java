package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.BaseUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

/**
 * Simple dialog to display an online help in its own modal dialog.
 */
public class HelpDialog extends JDialog implements PropertyChangeListener {

    private DialogUtils dialogMsg = DialogUtils.getInstance(Locale.getDefault());

    /**
     * The editor pane that displays the HTML context.
     */
    private JEditorPane editorPane = new JEditorPane();

    /**
     * The close button.
     */
    private JButton close = new JButton(dialogMsg.getMsg("close")); //$NON-NLS-1$

    /**
     * Show a fresh HelpDialog instance on page <code>page</code>.
     *
     * @param owner the owner dialog
     * @param page the name of the resource page without the file extension
     *             like "report".
     */
    public static void show(JDialog owner, String page) {
        HelpDialog dialog = new HelpDialog(owner);
        Locale loc = Locale.getDefault();
        Class helpDialogClass = dialog.getClass();
        // Looks for a resource next to this class, from the most specific name down, e.g. page
        // "DriverList" with de_DE tries DriverList_de_DE.html, then DriverList_de.html, then
        // DriverList.html.
        URL url = helpDialogClass.getResource(page + "_" + loc.getLanguage() + "_" + loc.getCountry() + ".html"); //$NON-NLS-1$ //$NON-NLS-2$
        if (url == null) {
            url = helpDialogClass.getResource(page + "_" + loc.getLanguage() + ".html"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (url == null) {
            url = helpDialogClass.getResource(page + ".html"); //$NON-NLS-1$
        }

        // When no page is found the user gets an info message and the unused dialog is disposed
        // without ever being shown.
        if (url == null) {
            DialogUtils.getInstance(Locale.getDefault()).showInfo(owner, "Topic '" + page + "' not found."); //$NON-NLS-1$ //$NON-NLS-2$
            dialog.dispose();
        } else {
            dialog.setUrl(url);
        }
    }

    /**
     * Create a new HelpDialog
     * @param owner the owner dialog
     */
    public HelpDialog(JDialog owner) {
        super(owner, true);
        setupGUI();
    }

    /**
     * Set up the GUI
     */
    private void setupGUI() {
        editorPane.setEditable(false);
        getContentPane().add(new JScrollPane(editorPane), BorderLayout.CENTER);

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        close.addActionListener(listener);
        panel.add(close);
        getContentPane().add(panel, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        editorPane.setPreferredSize(new Dimension(600, 500));
        LaF.center(this);
        // Listening on "page" lets the title be set after the document has loaded, when its title
        // property is available.
        editorPane.addPropertyChangeListener("page", this); //$NON-NLS-1$
    }

    /**
     * Set the url in the {@link #editorPane}.
     * @param url the url to read. Must not be <code>null</code>.
     */
    private void setUrl(URL url) {
        try {
            // On failure the error is logged and shown, and the dialog is disposed without being
            // made visible.
            editorPane.setPage(url);
        } catch (IOException ex) {
            BaseUtils.printStackTrace(ex);
            JOptionPane.showMessageDialog(getOwner(), ex.getMessage(), String.valueOf(url),
                                          JOptionPane.ERROR_MESSAGE);
            dispose();
            return;
        }
        // The dialog is modal, so show() blocks here until the help is closed.
        setVisible(true);
    }

    /**
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("page".equals(evt.getPropertyName())) { //$NON-NLS-1$
            // The cast assumes the page is loaded into an AbstractDocument; a page without a title
            // shows "null".
            Object title = ((AbstractDocument)editorPane.getDocument()).getProperty(Document.TitleProperty);
            setTitle(dialogMsg.getMsg("help") + ": " + title); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
