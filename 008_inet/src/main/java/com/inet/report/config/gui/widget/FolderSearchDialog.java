/*
 * Shows a modal dialog that walks a folder tree and lists each subfolder found, marking whether it
 * has a permission and optionally filtering by that flag. The constructor builds the layout and
 * starts a FolderSearchThread at once, with LocalBehavior as its listener. Found folders go into
 * the MyModel item vector, but the list only sees them when a 500 ms Swing Timer calls refresh,
 * which copies the vector size into the model's cached size and fires a change. The timer stops
 * itself once the thread is no longer alive. Closing, double-clicking an entry or pressing Close
 * hides the dialog and interrupts the search.
 */
package com.inet.report.config.gui.widget;

import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.i18n.Localizer;
import com.inet.report.config.util.FolderSearchListener;
import com.inet.report.config.util.FolderSearchThread;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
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

public class FolderSearchDialog extends JDialog {
   private File folder;
   private JPanel contentPanel;
   private JLabel rootDirLabel;
   private JComboBox filterCombo;
   private JList resultList;
   private JButton closeButton;
   private JButton stopButton;
   private JTextField pathField;
   private JLabel progressLabel;
   private JProgressBar progressBar;
   /**
    * One shared handler serves the search callbacks, the buttons, the timer ticks, the filter
    * combo and double clicks on the list.
    */
   private LocalBehavior behavior;
   /**
    * Created in startSearch and replaced each time a new search starts; the close paths interrupt
    * whichever thread is current.
    */
   private FolderSearchThread searchThread;
   /**
    * Fires LocalBehavior.actionPerformed every 500 ms while running; those ticks are told apart
    * from button clicks because their source is neither button.
    */
   private Timer refreshTimer;

   /**
    * The dialog is modal, and the search is already running by the time this constructor returns.
    */
   public FolderSearchDialog(JFrame owner, File folder) throws HeadlessException {
      super(owner, Localizer.translate("search"), true);
      this.contentPanel = new JPanel();
      this.rootDirLabel = new JLabel(Localizer.translate("Permission.rootdir"));
      this.filterCombo = new JComboBox();
      this.resultList = new JList();
      this.closeButton = new JButton(Localizer.translate("global.close"));
      this.stopButton = new JButton(Localizer.translate("global.stop"));
      this.pathField = new JTextField();
      this.progressLabel = new JLabel(Localizer.translate("Permission.progress"));
      this.progressBar = new JProgressBar();
      this.behavior = new LocalBehavior();
      this.refreshTimer = new Timer(500, this.behavior);
      this.folder = folder;
      this.buildUi();
   }

   /**
    * Same setup as the frame-owned constructor, but titled with the "global.search" key instead of
    * "search".
    */
   public FolderSearchDialog(JDialog owner, File folder) throws HeadlessException {
      super(owner, Localizer.translate("global.search"), true);
      this.contentPanel = new JPanel();
      this.rootDirLabel = new JLabel(Localizer.translate("Permission.rootdir"));
      this.filterCombo = new JComboBox();
      this.resultList = new JList();
      this.closeButton = new JButton(Localizer.translate("global.close"));
      this.stopButton = new JButton(Localizer.translate("global.stop"));
      this.pathField = new JTextField();
      this.progressLabel = new JLabel(Localizer.translate("Permission.progress"));
      this.progressBar = new JProgressBar();
      this.behavior = new LocalBehavior();
      this.refreshTimer = new Timer(500, this.behavior);
      this.folder = folder;
      this.buildUi();
   }

   private void buildUi() {
      this.getContentPane().add(this.contentPanel);
      this.contentPanel.setLayout(new GridBagLayout());
      // The custom model is required: the timer, the close paths and onFolderFound all cast the
      // list model to MyModel.
      this.resultList.setModel(new FolderSearchDialog.MyModel());
      this.resultList.setCellRenderer(new FolderSearchDialog.PermissionListCellREnderer());
      this.filterCombo.addItem(Localizer.translate("Permission.allfolders"));
      this.filterCombo.addItem(Localizer.translate("Permission.permissionfolders"));
      this.filterCombo.addItem(Localizer.translate("Permission.nonpermissionfolders"));
      // The combo entries are indexed 0 all, 1 with permission, 2 without permission;
      // onFolderFound relies on exactly this order.
      this.filterCombo.addItemListener(this.behavior);
      JScrollPane listScroller = new JScrollPane(this.resultList);
      this.pathField.setText(this.folder.toString());
      this.pathField.setEditable(false);
      JPanel buttonPanel = new JPanel();
      // Alignment 2 is FlowLayout.RIGHT, so the Stop and Close buttons sit at the right edge.
      buttonPanel.setLayout(new FlowLayout(2, 10, 5));
      buttonPanel.add(this.stopButton);
      buttonPanel.add(this.closeButton);
      JPanel progressPanel = new JPanel();
      // Alignment 0 is FlowLayout.LEFT for the progress label and bar.
      progressPanel.setLayout(new FlowLayout(0, 10, 1));
      progressPanel.add(this.progressLabel);
      progressPanel.add(this.progressBar);
      progressPanel.setBorder(BorderFactory.createEtchedBorder());
      this.resultList.addMouseListener(this.behavior);
      // Anchor 17 is GridBagConstraints.WEST; fill 0 is NONE, 2 is HORIZONTAL and 1 is BOTH, so
      // only the list row below grows in both directions.
      this.contentPanel.add(this.rootDirLabel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 17, 0, new Insets(5, 5, 5, 5), 0, 0));
      this.contentPanel.add(this.pathField, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(5, 5, 5, 5), 0, 0));
      this.contentPanel.add(this.filterCombo, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(5, 5, 5, 5), 0, 0));
      this.contentPanel.add(listScroller, new GridBagConstraints(0, 2, 2, 1, 1.0D, 1.0D, 17, 1, new Insets(5, 5, 5, 5), 0, 0));
      this.contentPanel.add(buttonPanel, new GridBagConstraints(0, 3, 2, 1, 1.0D, 0.0D, 17, 2, new Insets(5, 5, 5, 5), 0, 0));
      this.contentPanel.add(progressPanel, new GridBagConstraints(0, 4, 2, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
      this.closeButton.addActionListener(this.behavior);
      this.stopButton.addActionListener(this.behavior);
      // Closing through the window frame does the same as the Close button: stop refreshing, hide,
      // then interrupt the running search.
      this.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            FolderSearchDialog.this.refreshTimer.stop();
            FolderSearchDialog.this.setVisible(false);
            FolderSearchDialog.this.searchThread.interrupt();
         }
      });
      this.pack();
      // The search starts before the caller shows the dialog; timer ticks that arrive while it is
      // hidden are ignored in actionPerformed.
      this.startSearch();
   }

   private void startSearch() {
      // Guard against parallel searches: a combo change fires two item events, and the second one
      // finds the first search still alive and does nothing.
      if(this.searchThread == null || !this.searchThread.isAlive()) {
         FolderSearchDialog.MyModel model = (FolderSearchDialog.MyModel)this.resultList.getModel();
         // Clearing the vector and refreshing resets the cached size to 0, so the list shows empty
         // before new results arrive.
         model.getItems().clear();
         model.refresh();
         this.refreshTimer.start();
         // The filter stays disabled until onSearchFinished, because it is applied only as folders
         // are found and cannot re-filter existing entries.
         this.filterCombo.setEnabled(false);
         this.searchThread = new FolderSearchThread(this.folder);
         this.searchThread.setListener(this.behavior);
         this.searchThread.start();
         this.progressBar.setIndeterminate(true);
      }

   }

   class LocalBehavior extends MouseAdapter implements FolderSearchListener, ActionListener, ItemListener {
      /**
       * Adds the folder to the item vector only; the list does not show it until the next timer
       * refresh updates the cached size.
       */
      public void onFolderFound(File f, boolean hasPermission) {
         // Rejects a folder when filter 1 is selected and it lacks permission, or filter 2 is
         // selected and it has one; for example index 1 with hasPermission false makes the first
         // clause false and skips it.
         if((FolderSearchDialog.this.filterCombo.getSelectedIndex() != 1 || hasPermission) && (FolderSearchDialog.this.filterCombo.getSelectedIndex() != 2 || !hasPermission)) {
            FolderSearchDialog.MyModel model = (FolderSearchDialog.MyModel)FolderSearchDialog.this.resultList.getModel();
            // Cuts the root path's length off the front, so with root "/data" the folder "/data/x"
            // is shown as "/x".
            String relative = f.toString().substring(FolderSearchDialog.this.folder.toString().length());
            // The root folder itself leaves an empty remainder and is shown as ".".
            if(relative.length() == 0) {
               relative = ".";
            }

            model.getItems().add(FolderSearchDialog.this.new FolderEntry(relative, hasPermission));
         }
      }

      /**
       * Re-enables the filter so a new selection can start another search through
       * itemStateChanged.
       */
      public void onSearchFinished() {
         FolderSearchDialog.this.progressBar.setIndeterminate(false);
         FolderSearchDialog.this.filterCombo.setEnabled(true);
      }

      /**
       * Tells the three action sources apart by identity: Close button, Stop button, and otherwise
       * a refresh timer tick.
       */
      public void actionPerformed(ActionEvent e) {
         if(e.getSource() == FolderSearchDialog.this.closeButton) {
            FolderSearchDialog.this.refreshTimer.stop();
            FolderSearchDialog.this.setVisible(false);
            FolderSearchDialog.this.searchThread.interrupt();
         } else if(e.getSource() == FolderSearchDialog.this.stopButton) {
            // Stop only interrupts the thread; the timer keeps running and stops on the first tick
            // after the thread has ended.
            FolderSearchDialog.this.searchThread.interrupt();
         } else {
            // Timer ticks while the dialog is hidden update nothing.
            if(!FolderSearchDialog.this.isVisible()) {
               return;
            }

            // When the thread has ended the timer stops, but this tick still refreshes once so the
            // last results become visible.
            if(!FolderSearchDialog.this.searchThread.isAlive()) {
               FolderSearchDialog.this.refreshTimer.stop();
            }

            ((FolderSearchDialog.MyModel)FolderSearchDialog.this.resultList.getModel()).refresh();
         }

      }

      /**
       * Any combo change reruns the whole search with the new filter, since results are filtered
       * only while being collected.
       */
      public void itemStateChanged(ItemEvent e) {
         FolderSearchDialog.this.startSearch();
      }

      /**
       * A double click closes the dialog the same way as the Close button, after scrolling the
       * clicked row into view.
       */
      public void mouseClicked(MouseEvent e) {
         if(e.getClickCount() == 2) {
            int index = FolderSearchDialog.this.resultList.locationToIndex(e.getPoint());
            Object item = FolderSearchDialog.this.resultList.getModel().getElementAt(index);
            FolderSearchDialog.this.resultList.ensureIndexIsVisible(index);
            FolderSearchDialog.this.refreshTimer.stop();
            FolderSearchDialog.this.setVisible(false);
            FolderSearchDialog.this.searchThread.interrupt();
         }

      }
   }

   /**
    * Icons are loaded once per renderer and then reused for every cell.
    */
   class PermissionListCellREnderer extends DefaultListCellRenderer {
      private final Icon permissionIcon = Main.getIcon("pattern_16.png");
      private final Icon deleteIcon = Main.getIcon("delete_16.png");

      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         DefaultListCellRenderer renderer = (DefaultListCellRenderer)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         // Entries with permission get the pattern icon and the rest get the delete icon; values
         // of other types keep the default rendering.
         if(value instanceof FolderSearchDialog.FolderEntry) {
            if(((FolderSearchDialog.FolderEntry)value).isPermission()) {
               this.setIcon(this.permissionIcon);
            } else {
               this.setIcon(this.deleteIcon);
            }
         }

         return renderer;
      }
   }

   /**
    * One result row; its name is the path relative to the search root, and toString supplies the
    * text the default renderer shows.
    */
   class FolderEntry {
      private String name;
      private boolean permission;

      public FolderEntry(String s, boolean permission) {
         this.name = s;
         this.permission = permission;
      }

      public boolean isPermission() {
         return this.permission;
      }

      public String toString() {
         return this.name;
      }
   }

   /**
    * Holds the found items and a separately cached size, so the list only sees items up to the
    * count recorded at the last refresh while new ones keep being appended.
    */
   class MyModel extends AbstractListModel {
      private Vector items;
      /**
       * Updated only through setSize, in refresh; until then getSize reports the older count.
       */
      private int size;

      MyModel() {
         this.items = new Vector();
         this.size = 0;
      }

      /**
       * Reads the backing vector directly; indexes are valid as long as they stay below the cached
       * size.
       */
      public synchronized Object getElementAt(int index) {
         return this.items.get(index);
      }

      public synchronized int getSize() {
         return this.size;
      }

      public synchronized void setSize(int size) {
         this.size = size;
      }

      public synchronized Vector getItems() {
         return this.items;
      }

      /**
       * Reports the whole range 0 to size-1 as changed; with size 0 this gives the range 0 to -1.
       */
      public synchronized void fireChanged() {
         this.fireContentsChanged(this, 0, this.size - 1);
      }

      /**
       * Copies the current item count into the cached size first, so the change event covers every
       * item added since the last refresh.
       */
      public void refresh() {
         this.setSize(this.getItems().size());
         this.fireChanged();
      }
   }
}
