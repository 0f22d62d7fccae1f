/*
 * Displays a bundled HTML help page in a non-modal window owned by a frame or dialog. showHelp
 * picks the constructor matching the owner's type, resolves the page for the default locale and
 * hands it to loadPage, which shows the window only after the editor pane accepts the URL. Each
 * time the pane's page property changes, propertyChange retitles the window from the loaded
 * document's title. The close button, the window's close control and Escape all dispose the
 * window.
 */
package com.inet.report.repository.filechooser.help;

import com.inet.lib.swing.LaF;
import com.inet.report.config.gui.swing.StartCM;
import com.inet.report.repository.filechooser.i18n.Messages;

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

public class HelpDialog extends JDialog implements PropertyChangeListener {

    private JEditorPane pageView = new JEditorPane();

    private JButton closeButton = new JButton(Messages.getText("filechooser.close"));

    public HelpDialog(Frame parent) {
        super(parent);
        setModal(false);
        buildLayout();
    }

    public HelpDialog(Dialog parent) {
        super(parent);
        setModal(false);
        buildLayout();
    }

    public static void showHelp(Window client, String name) {
        HelpDialog dialog = null;
        // A Window that is neither a Frame nor a Dialog leaves dialog null, so a page that is
        // found is never shown, though a missing page still reports an error.
        if (client instanceof Frame)
            dialog = new HelpDialog((Frame)client);
        if (client instanceof Dialog)
            dialog = new HelpDialog((Dialog)client);

        // Look up the localized page, falling back to language only and then to the default page
        Locale locale = Locale.getDefault();
        // Relative names resolve against StartCM's package; for name "index" under de_DE the
        // candidates are index_de_DE.html, then index_de.html, then index.html.
        Class<?> resLocation = StartCM.class;
        URL resURL = resLocation.getResource(name + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".html");
        if (resURL==null) resURL = resLocation.getResource(name + "_" + locale.getLanguage() + ".html");
        if (resURL==null) resURL = resLocation.getResource(name + ".html");
        if (resURL==null) {
            JOptionPane.showMessageDialog(client, Messages.getText("help.error.loading"), name, JOptionPane.ERROR_MESSAGE);
            // Releases the window built before the lookup; it was never made visible.
            if (dialog!=null)
                dialog.dispose();
        } else if (dialog!=null) {
            dialog.loadPage(resURL);
        }
    }

    private void buildLayout() {
        this.pageView.setEditable(false);

        this.getContentPane().add(new JScrollPane(this.pageView), "Center");

        JPanel buttonp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        ActionListener closeAL = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        this.closeButton.addActionListener(closeAL);
        buttonp.add(this.closeButton);

        this.getContentPane().add(buttonp, "South");
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pageView.setPreferredSize(new Dimension(600, 500));
        LaF.center(this);
        // Listening for "page" lets the title follow the document once the editor pane has loaded
        // it, which can happen after setPage returns.
        this.pageView.addPropertyChangeListener("page", this);

        // ESC closes the dialog
        KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        ((JComponent)this.getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKey, "escape");
        ((JComponent)this.getContentPane()).getActionMap().put("escape", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
    }

    private void loadPage(URL url) {
        // On failure the error is shown relative to the owner, because this window is not yet
        // visible, and the window is disposed without ever appearing.
        try {
            this.pageView.setPage(url);
        } catch (IOException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(HelpDialog.this.getOwner(), ex.getMessage(), String.valueOf(url), JOptionPane.ERROR_MESSAGE);
            dispose();
            return;
        }
        setVisible(true);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("page".equals(evt.getPropertyName())) {
            // Reads the title the HTML document stores as its "title" property.
            AbstractDocument doc = (AbstractDocument)this.pageView.getDocument();
            Object titleProp = doc.getProperty("title");
            setTitle(Messages.getText("filechooser.help") + ": " + titleProp);
        }
    }

}
