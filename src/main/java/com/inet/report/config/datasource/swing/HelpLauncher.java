package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;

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

/**
 * The HelpLauncher is a simple HTML Browser dialog that shows the help and has a close button.
 * <p>
 * The file is searched in the same package as the implementing class, first as topic_language_country.html, then as
 * topic_language.html and at last as topic.html.
 */
public class HelpLauncher extends JDialog implements PropertyChangeListener {

  /**
   * Opens the help browser with a given parent and a given topic.
   * 
   * @param parent The parent dialog.
   * @param topic The topic.
   */
  public static void showTopic(JDialog parent, String topic) {
    URL url;

    // Created before the lookup because the resource search uses its class. It is disposed again
    // when no page is found.
    HelpLauncher helpDialog = new HelpLauncher(parent);
    // show file of current language and country
    Locale locale = Locale.getDefault();
    Class helpClass = helpDialog.getClass();
    // Example for locale de_CH: "DriverList_de_CH.html", then "DriverList_de.html", then
    // "DriverList.html". An empty country gives "DriverList_de_.html", which falls through to the
    // next step.
    url = helpClass.getResource(topic + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".html");

    // else show file of current language
    if (url == null) {
      url = helpClass.getResource(topic + "_" + locale.getLanguage() + ".html");
    }

    // else show the default file
    if (url == null) {
      url = helpClass.getResource(topic + ".html");
    }

    // if nothing found display error
    if (url == null) {
      // showMessage treats this text as a key, and an unknown key is displayed exactly as given.
      LocalizedMessages.getInstance(Locale.getDefault()).showMessage(parent, "Topic '" + topic + "' not found.");
      helpDialog.dispose();
    } else {
      helpDialog.loadPage(url);
    }
  }

  private LocalizedMessages messages = LocalizedMessages.getInstance(Locale.getDefault());

  private JEditorPane editorPane;
  private JButton closeButton;

  public HelpLauncher(JDialog parent) {
    super(parent, true);
    editorPane = new JEditorPane();
    closeButton = new JButton(messages.getMsg("close"));
    setupGUI();
  }

  private void setupGUI() {
    editorPane.setEditable(false);
    getContentPane().add(new JScrollPane(editorPane), "Center");
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
    ActionListener normalAction = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    };
    closeButton.addActionListener(normalAction);
    panel.add(closeButton);
    getContentPane().add(panel, "South");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    editorPane.setPreferredSize(new Dimension(600, 500));
    LaF.center(this);
    // Retitles the dialog after each page load, including links followed inside the pane.
    editorPane.addPropertyChangeListener("page", this);
  }

  private void loadPage(URL file) {
    try {
      editorPane.setPage(file);
    } catch (IOException ex) {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(getOwner(), ex.getMessage(), String.valueOf(file), JOptionPane.ERROR_MESSAGE);
      dispose();
      return;
    }
    // The dialog is shown only after the page is set, and being modal it blocks here. If loading
    // fails, the error goes to the owner and the dialog is never shown.
    setVisible(true);
  }

  public void propertyChange(PropertyChangeEvent e) {
    if ("page".equals(e.getPropertyName())) {
      Object title = ((AbstractDocument) editorPane.getDocument()).getProperty("title");
      // The title comes from the document's "title" property. A page without one shows "null"
      // after the prefix.
      setTitle(messages.getMsg("help") + ": " + title);
    }
  }
}
