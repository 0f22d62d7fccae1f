/*
 * Shows an HTML help topic in a modal, read-only editor pane with a Close button. showHelp looks
 * for the page as a class resource, trying the topic with language and country, then with language
 * only, then the bare topic. For example, "DriverList_de_DE.html", then "DriverList_de.html", then
 * "DriverList.html". When none exists it shows a notice and disposes the unused dialog. The window
 * title follows the loaded page through a listener on the editor's "page" property.
 */
package com.inet.report.config.datasource.swing;

import com.inet.report.config.swing.LaF;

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

public final class HelpDialog extends JDialog implements PropertyChangeListener {

    /**
     * Static method to load a HTML help page.
     *
     * @param dialog the dialog that calls the help dialog.
     * @param topicId the name of the help topic.
     */
    public static void showHelp(JDialog dialog, String topicId) {
        // The dialog is built before the lookup because resources are resolved against its class.
        // If no page is found it is disposed again.
        HelpDialog helpDialog = new HelpDialog(dialog);
        Locale locale = Locale.getDefault();
        Class clazz = helpDialog.getClass();
        URL url = clazz.getResource(new StringBuffer().append(topicId).append("_").append(//$NON-NLS-1$//$NON-NLS-2$
                locale.getLanguage()).append("_").append(//$NON-NLS-1$
                        locale.getCountry()).append(".html").toString()); //$NON-NLS-1$
        if (url == null) {
            url = clazz.getResource(new StringBuffer().append(topicId).append("_").append(//$NON-NLS-1$
                    locale.getLanguage()).append(".html").toString()); //$NON-NLS-1$
        }
        if (url == null) {
            url = clazz.getResource(new StringBuffer().append(topicId).append(".html").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        if (url == null) {
            // Reached only when all three resource names fail.
            UiResources.showInfo(dialog, new StringBuffer().append(
                    "Topic '").append(topicId).append("' not found.") //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                            .toString());
            helpDialog.dispose();
        }
        else {
            helpDialog.showPage(url);
        }
    }

    private HelpDialog(JDialog dialog) {
        // Modal and owned by the calling dialog, so the caller stays blocked until help is closed.
        super(dialog, true);
        buildLayout();
    }

    private void buildLayout() {
        editor.setEditable(false);
        getContentPane().add(new JScrollPane(editor), "Center"); //$NON-NLS-1$
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        ActionListener actionlistener = new ActionListener() {
            {
                owner = HelpDialog.this;
            }

            public final void actionPerformed(ActionEvent evt) {
                owner.dispose();
            }

            private final HelpDialog owner;
        };
        closeButton.addActionListener(actionlistener);
        panel.add(closeButton);
        getContentPane().add(panel, "South"); //$NON-NLS-1$
        // Closing the window frame disposes the dialog, the same as the Close button.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        editor.setPreferredSize(new Dimension(600, 500));
        LaF.center(this);
        // setPage fires the "page" property change once a page is loaded, and propertyChange then
        // updates the title.
        editor.addPropertyChangeListener("page", this); //$NON-NLS-1$
    }

    private void showPage(URL url) {
        try {
            // On an IOException the error is shown to the user and the dialog is disposed without
            // ever being made visible.
            editor.setPage(url);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            JOptionPane
                    .showMessageDialog(getOwner(), ex.getMessage(), String.valueOf(url), JOptionPane.ERROR_MESSAGE);
            dispose();
            return;
        }
        // Because the dialog is modal, this call blocks until the user closes help.
        setVisible(true);
    }

    public final void propertyChange(PropertyChangeEvent changeevent) {
        if ("page".equals(changeevent.getPropertyName())) { //$NON-NLS-1$
            // The title comes from the "title" document property of the loaded HTML page.
            AbstractDocument doc = (AbstractDocument) editor.getDocument();
            Object title = doc.getProperty("title"); //$NON-NLS-1$
            setTitle(new StringBuffer().append(
                    UiResources.getString("help")).append(": ").append(title) //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                            .toString());
        }
    }

    private JEditorPane    editor      = new JEditorPane();

    private JButton        closeButton = new JButton(UiResources.getString("close")); //$NON-NLS-1$

}
