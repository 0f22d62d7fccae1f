/*
 * Modal dialog that scans a root directory in the background and lists the folders found, each
 * marked allowed or denied, filtered by the combo box. One shared listener receives the scanner's
 * onDirectory/onFinished callbacks and appends entries to the list model's vector. A 500 ms Swing
 * timer publishes the vector's size to the JList, so rows appear in batches, and stops once the
 * scanner thread has ended. Changing the filter rescans, the stop button turns into a search
 * button after a scan, and a double-click appends the chosen relative path to the root field,
 * which getRootPath returns.
 */
package com.inet.report.config.gui.widget;

import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.i18n.Messages;
import com.inet.report.config.util.DirectoryScanner;
import com.inet.report.config.util.FileScanListener;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;

public class FolderSelectDialog extends JDialog {

  private JPanel contentPanel = new JPanel();
  private JLabel rootLabel = new JLabel(Messages.getMsg("Permission.rootdir"));
  private JComboBox filterCombo = new JComboBox();
  private JList folderList = new JList();
  private JButton closeButton = new JButton(Messages.getMsg("global.close"));
  private JButton stopButton = new JButton(Messages.getMsg("global.stop"));
  private JTextField rootField = new JTextField();
  private JLabel progressLabel = new JLabel(Messages.getMsg("Permission.progress"));
  private JProgressBar progressBar = new JProgressBar();
  /**
   * A single instance handles scanner callbacks, both buttons, timer ticks, filter changes and
   * double-clicks; actionPerformed tells button and timer events apart by their source.
   */
  private FolderDialogListener listener = new FolderDialogListener();

  private File rootDir;

  private DirectoryScanner searchThread;
  /**
   * Timer ticks reach the final else branch of actionPerformed, because their source is neither
   * button.
   */
  private Timer refreshTimer = new Timer(500, listener);

  public FolderSelectDialog(JFrame owner, File rootDirToSearch) throws HeadlessException {
    super(owner, Messages.getMsg("Permission.listFolders"), true);
    rootDir = rootDirToSearch;
    initComponents();
  }

  public FolderSelectDialog(JDialog owner, File rootDirToSearch) throws HeadlessException {
    super(owner, Messages.getMsg("Permission.listFolders"), true);
    rootDir = rootDirToSearch;
    initComponents();
  }

  private void initComponents() {
    setLocationRelativeTo(getParent());

    getContentPane().add(contentPanel);
    contentPanel.setLayout(new GridBagLayout());

    folderList.setModel(new FolderListModel());
    folderList.setCellRenderer(new FolderCellRenderer());

    filterCombo.addItem(Messages.getMsg("Permission.allfolders"));
    filterCombo.addItem(Messages.getMsg("Permission.permissionfolders"));
    filterCombo.addItem(Messages.getMsg("Permission.nonpermissionfolders"));
    filterCombo.addItemListener(listener);

    final JScrollPane scrollPane = new JScrollPane(folderList);

    rootField.setEnabled(false);
    // The field stays disabled; a double-click later extends its text, and getRootPath reads it
    // back.
    rootField.setText(rootDir.toString());

    JPanel footer = new JPanel();
    footer.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 5));
    footer.add(stopButton);
    footer.add(closeButton);

    JPanel infoPanel = new JPanel();
    infoPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 1));
    infoPanel.add(progressLabel);
    infoPanel.add(progressBar);
    infoPanel.setBorder(BorderFactory.createEtchedBorder());

    // add listener

    folderList.addMouseListener(listener);

    // add components
    contentPanel.add(rootLabel, new GridBagConstraints(0, 0, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    contentPanel.add(rootField, new GridBagConstraints(0, 1, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    contentPanel.add(filterCombo, new GridBagConstraints(1, 1, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    contentPanel.add(scrollPane, new GridBagConstraints(0, 2, 2, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    contentPanel.add(footer, new GridBagConstraints(0, 3, 2, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    contentPanel.add(infoPanel, new GridBagConstraints(0, 4, 2, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // add listener
    closeButton.addActionListener(listener);
    stopButton.addActionListener(listener);

    // Closing the window does the same as the close button: stop refreshing, hide, interrupt the
    // scan.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        refreshTimer.stop();
        setVisible(false);
        searchThread.interrupt();
      }
    });

    pack();
    // The scan starts while the dialog is being built, before it is shown.
    startSearch();
  }

  private void startSearch() {
    // The guard prevents a second concurrent scan; a filter change during a scan is already
    // blocked because the combo is disabled until onFinished.
    if (searchThread == null || !searchThread.isAlive()) {
      FolderListModel flm = (FolderListModel) folderList.getModel();
      flm.getEntries().clear();
      // Publishing size 0 empties the visible list before new results arrive.
      flm.updateSize();
      refreshTimer.start();
      stopButton.setText(Messages.getMsg("global.stop"));
      filterCombo.setEnabled(false);
      searchThread = new DirectoryScanner(rootDir);
      searchThread.setListener(listener);
      searchThread.start();
      progressBar.setIndeterminate(true);
    }
  }

  public String getRootPath() {
    return rootField.getText();
  }

  class FolderDialogListener extends MouseAdapter implements FileScanListener, ActionListener, ItemListener {

    public void onDirectory(File dir, boolean allowed) {

      // Index 0 shows all folders, 1 only allowed ones, 2 only denied ones; the filter applies at
      // scan time, which is why a change triggers a fresh scan.
      if (filterCombo.getSelectedIndex() == 1 && !allowed) return;
      if (filterCombo.getSelectedIndex() == 2 && allowed) return;

      FolderListModel flm = (FolderListModel) folderList.getModel();
      String path = dir.toString();
      String root = rootDir.toString();
      // Assumes each reported path starts with the root path: root /data and dir /data/reports
      // give "/reports"; the root itself gives "".
      path = path.substring(root.length());

      // Display "." instead of "" as root element
      if (path.length() == 0) {
        path = ".";
      }

      // The list does not show the entry yet; the next timer tick's updateSize publishes it.
      flm.getEntries().add(new FolderEntry(path, allowed));
    }

    public void onFinished() {
      progressBar.setIndeterminate(false);
      filterCombo.setEnabled(true);
      // The label is also the state flag: actionPerformed compares it to decide between restarting
      // and interrupting.
      stopButton.setText(Messages.getMsg("global.search"));
    }

    public void actionPerformed(ActionEvent evt) {
      if (evt.getSource() == closeButton) {
        refreshTimer.stop();
        setVisible(false);
        searchThread.interrupt();
      } else if (evt.getSource() == stopButton) {
        if (stopButton.getText().equals(Messages.getMsg("global.search"))) {
          startSearch();
        } else {
          searchThread.interrupt();
        }
      } else {
        if (!FolderSelectDialog.this.isVisible())
          return;
        // The last tick after the scanner ends still runs updateSize below, so the final entries
        // are shown before the timer stops.
        if (!searchThread.isAlive())
          refreshTimer.stop();
        ((FolderListModel) folderList.getModel()).updateSize();
      }
    }

    public void itemStateChanged(ItemEvent evt) {
      // Selecting a filter fires a deselect and a select event; the first starts a scan, and the
      // isAlive guard makes the second a no-op while it runs.
      startSearch();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() == 2) {
        Point p = e.getPoint();
        int index = folderList.locationToIndex(p);
        FolderEntry entry = (FolderEntry) folderList.getModel().getElementAt(index);

        folderList.ensureIndexIsVisible(index);

        if (entry.path != ".") {
          // The relative path is appended to the root text: "/data" plus "/reports" gives
          // "/data/reports"; the root entry leaves the text unchanged.
          rootField.setText(rootField.getText() + entry.path);
        }
        refreshTimer.stop();
        FolderSelectDialog.this.setVisible(false);
        searchThread.interrupt();
      }
    }
  }

  /**
   * Reports the stored size rather than the vector's, so the JList sees only entries published by
   * updateSize while the scanner keeps appending.
   */
  class FolderListModel extends AbstractListModel {

    private Vector<FolderEntry> entries = new Vector<>();
    private int size = 0;

    public synchronized Object getElementAt(int index) {
      return entries.get(index);
    }

    public synchronized int getSize() {
      return size;
    }

    public synchronized void setSize(int size) {
      this.size = size;
    }

    public synchronized Vector getEntries() {
      return entries;
    }

    public synchronized void update() {
      // With size 0 the range is 0 to -1.
      fireContentsChanged(this, 0, size - 1);
    }

    public void updateSize() {
      setSize(getEntries().size());
      update();
    }
  }

  class FolderEntry {

    private String path;
    private boolean allowed;

    public FolderEntry(String path, boolean allowed) {
      this.path = path;
      this.allowed = allowed;
    }

    public boolean isAllowed() {
      return allowed;
    }

    @Override
    public String toString() {
      return path;
    }
  }

  class FolderCellRenderer extends DefaultListCellRenderer {

    private final Icon allowedIcon = Main.getIcon("pattern_16.png");
    private final Icon deniedIcon = Main.getIcon("delete_16.png");

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

      // The superclass sets the text from toString (the path) and the selection colours on this
      // same renderer; the icon is added afterwards.
      DefaultListCellRenderer left = (DefaultListCellRenderer)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (value instanceof FolderEntry) {
        if (((FolderEntry) value).isAllowed()) {
          setIcon(allowedIcon);
        } else {
          setIcon(deniedIcon);
        }
      }
      return left;
    }
  }
}
