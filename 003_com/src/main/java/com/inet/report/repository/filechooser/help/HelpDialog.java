/*
 * Shows an HTML help page for a topic name in a non-modal dialog, using a read-only editor pane
 * and a Close button. The static show method picks the owner type, finds the page as a class
 * resource with a locale fallback, and passes it to loadPage. loadPage makes the dialog visible
 * only after setPage succeeds. A listener on the page property copies the loaded document's title
 * into the window title. Close, Escape and the window's close box all dispose the dialog.
 */
package com.inet.report.repository.filechooser.help;

import com.inet.lib.swing.LaF;
import com.inet.report.repository.filechooser.i18n.Msg;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

public class HelpDialog extends JDialog implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    private JEditorPane editorPane = new JEditorPane();

    private JButton closeButton = new JButton(Msg.getMsg("filechooser.close"));

    public HelpDialog(Frame owner) {
        super(owner);
        setModal(false);
        setupGUI();
    }

    public HelpDialog(Dialog owner) {
        super(owner);
        setModal(false);
        setupGUI();
    }

    /**
     * Only a Frame or Dialog owner gets a dialog. For any other window no dialog is created, so a
     * found page is never shown, while a missing page still produces the error message. Example:
     * topic index under locale de_DE tries index_de_DE.html, then index_de.html, then index.html.
     */
    public static void show(Window owner, String title) {
        HelpDialog helpDialog = null;
        if (owner instanceof Frame) {
            helpDialog = new HelpDialog((Frame)owner);
        }
        if (owner instanceof Dialog) {
            helpDialog = new HelpDialog((Dialog)owner);
        }
        
        /* Load the page for the user's language and country,
         * falling back to the language only and then to the page without locale suffix */
        
        URL url = null;
        Locale locale = Locale.getDefault();
        Class<HelpDialog> clazz = HelpDialog.class;
        
        // A title without a leading slash is resolved against the package of this class.
        url = clazz.getResource(title + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".html");
        
        if (url == null) {
            url = clazz.getResource(title + "_" + locale.getLanguage() + ".html");
        }
        
        if (url == null) {
            url = clazz.getResource(title + ".html");
        }
        
        if (url == null) {
            JOptionPane.showMessageDialog(owner, Msg.getMsg("help.error.loading"), title, JOptionPane.ERROR_MESSAGE);
            if (helpDialog != null) {
                helpDialog.dispose();
            }
        } else {
            if (helpDialog != null) {
                helpDialog.loadPage(url);
            }
        }
    }

    private void setupGUI() {
        editorPane.setEditable(false);
        getContentPane().add(new JScrollPane(editorPane), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        ActionListener cancelAL = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                HelpDialog.this.dispose();
            }
        };
        closeButton.addActionListener(cancelAL);
        buttonPanel.add(closeButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        editorPane.setPreferredSize(new Dimension(600, 500));
        LaF.center(HelpDialog.this);
        // The editor pane fires the page property when a new page is set, and the listener then
        // reads that document's title.
        editorPane.addPropertyChangeListener("page", this);
        
        /* Close the dialog when escape is pressed */
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        ((JComponent)getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(stroke, "escape");
        ((JComponent)getContentPane()).getActionMap().put("escape", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                HelpDialog.this.dispose();
            }
        });
    }

    /**
     * On an IOException the error is printed and shown with the URL as the message title, and the
     * dialog is disposed before it ever appears. Otherwise the dialog is shown non-modally, so
     * show returns at once.
     */
    private void loadPage(URL url) {
        try {

            editorPane.setPage(url);

        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(getOwner(), e.getMessage(), String.valueOf(url), JOptionPane.ERROR_MESSAGE);
            dispose();
            return;
        }
        setVisible(true);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if ("page".equals(evt.getPropertyName())) {
            // The cast needs an AbstractDocument, and the HTML documents the editor pane creates
            // for html pages are of that kind.
            Object title = ((AbstractDocument)editorPane.getDocument()).getProperty(Document.TitleProperty);
            setTitle(Msg.getMsg("filechooser.help") + ": " + title);
        }
    }

}
