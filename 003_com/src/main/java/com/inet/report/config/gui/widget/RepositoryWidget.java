/*
 * Panel that edits a list of URLs stored as one semicolon-separated string, using a URL field, a
 * toolbar with add and remove actions, and the list. setValue parses the string into URL objects
 * and drops malformed tokens; getValue joins them back. Add and remove fire the "RepositoryEvent"
 * property change; setValue does not. UrlListener enables add while the field holds a URL and
 * remove while a row is selected.
 */
package com.inet.report.config.gui.widget;

import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.i18n.Messages;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RepositoryWidget extends JPanel {

  private UrlField urlField = new UrlField();
  private JList urlList = new JList();
  private JToolBar toolBar = new JToolBar();
  private UrlListener listener = new UrlListener();
  /**
   * Used both as the split pattern, where ";" has no regex meaning, and as the separator written
   * after each URL.
   */
  private static final String URL_DELIMETER = ";";

  /**
   *  add action to add at an url to the permissions for the report engine
   */
  private AbstractAction addAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      URL url = urlField.getVerifiedURL();
      if (url != null) {
        DefaultListModel dlm = (DefaultListModel) urlList.getModel();
        // Duplicates are found with URL.equals and rejected with an error dialog instead of being
        // added twice.
        if (!dlm.contains(url)) {
          dlm.addElement(url);
          fireChangeEvent();
        } else {
          String message = Messages.getMsg("Permission.urlAllreadyExists");
          JOptionPane.showMessageDialog(RepositoryWidget.this, message, Messages.getMsg("Logging.log.level.WARN"), JOptionPane.ERROR_MESSAGE);
        }
      } else {
        String message = Messages.getMsg("Permission.couldntAddUrl");
        JOptionPane.showMessageDialog(RepositoryWidget.this, message, Messages.getMsg("Logging.log.level.WARN"), JOptionPane.ERROR_MESSAGE);
      }
    }
  };

  /**
   *  action to remove the selected urls out of the permission
   */
  private AbstractAction removeAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      int[] ind = urlList.getSelectedIndices();
      DefaultListModel dlm = (DefaultListModel) urlList.getModel();
      // Removing from the highest index down keeps the lower selected indexes valid: selection [1,
      // 3] removes 3, then 1.
      for (int i = ind.length - 1; i >= 0; i--) {
        dlm.removeElementAt(ind[i]);
      }
      fireChangeEvent();
    }
  };

  public RepositoryWidget() {
    super();
    initComponents();
  }

  private void initComponents() {
    // init List and actions
    DefaultListModel dlm = new DefaultListModel();
    urlList.setModel(dlm);

    // These keys match Action.SMALL_ICON and Action.SHORT_DESCRIPTION, so the toolbar buttons show
    // them as icon and tooltip.
    addAction.putValue("SmallIcon", Main.getIcon("pattern_add_16.gif"));
    addAction.putValue("ShortDescription", Messages.getMsg("Permission.addURL"));
    removeAction.putValue("SmallIcon", Main.getIcon("delete_16.png"));
    removeAction.putValue("ShortDescription", Messages.getMsg("Permission.removeURL"));

    toolBar.add(addAction);
    toolBar.add(removeAction);

    urlField.addDocumentListener(listener);
    urlList.addListSelectionListener(listener);

    toolBar.setFloatable(false);

    setLayout(new GridBagLayout());

    JScrollPane sp = new JScrollPane(urlList);
    sp.setPreferredSize(new Dimension(100, 70));
    add(urlField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    add(toolBar, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    add(sp, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
  }

  private void fireChangeEvent() {
    // Old and new values differ, so property change listeners are notified on every call.
    firePropertyChange("RepositoryEvent", Boolean.FALSE, Boolean.TRUE);
  }

  /**
   * sets intial values fo the widget
   * @param value the urls separated by ;
   */
  public void setValue(String value) {
    DefaultListModel dlm = new DefaultListModel();
    urlList.setModel(dlm);
    if (value != null) {
      String[] tokens = value.split(URL_DELIMETER);
      for (int i = 0; i < tokens.length; i++) {
        try {
          dlm.addElement(new URL(tokens[i]));
        } catch (MalformedURLException e) {
          // invalid urls are skipped
        }
      }
    }
  }


  /**
   * retrieves the <tt>Url</tt>s separated by ;
   * @return the urls, each followed by ;
   */
  public String getValue() {
    String value = new String();
    ListModel model = urlList.getModel();
    for (int i = 0; i < model.getSize(); i++) {
      value += model.getElementAt(i);
      value += URL_DELIMETER;
    }
    return value;
  }

  @Override
  public void setEnabled(boolean enabled) {
    urlList.setSelectedIndex(-1);
    for (int i = 0; i < getComponentCount(); i++) {
      getComponent(i).setEnabled(enabled);
    }

    // Add is enabled only while the field holds a verified URL, and remove only while a row is
    // selected.
    addAction.setEnabled(enabled && urlField.getVerifiedURL() != null);
    removeAction.setEnabled((urlList.getSelectedIndex() != -1) && enabled);
    urlList.setEnabled(enabled);
  }

  class UrlListener implements DocumentListener, ListSelectionListener {

    public void changedUpdate(DocumentEvent arg0) {
    }

    public void insertUpdate(DocumentEvent arg0) {
      // Typing or deleting re-checks the field; attribute-only changes in changedUpdate are
      // ignored.
      addAction.setEnabled(urlField.getURL() != null);
    }

    public void removeUpdate(DocumentEvent arg0) {
      addAction.setEnabled(urlField.getURL() != null);
    }

    public void valueChanged(ListSelectionEvent arg0) {
      removeAction.setEnabled(urlList.getSelectedIndex() > -1);
    }
  }

}
