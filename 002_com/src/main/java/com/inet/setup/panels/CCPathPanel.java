/*
 * Provides an installer page where the user picks the target directory. A background DrivesThread
 * fills a list of drive or root entries. A combo box offers earlier installations read from Java
 * Preferences under both the system and user roots. A text field and chooser button let the user
 * type or browse a path. panelActivate reselects a root and shows the size of the selected packs.
 * isValidated normalizes the path, checks whether it exists or can be written, and asks before
 * reusing an existing directory. It then calls panelFinish, which stores the path and fixed
 * variables, removes setup_tmp and copies the chosen earlier installation's stored values. The
 * static currentPath records which root the typed path is based on, so switching roots can rewrite
 * its prefix.
 */
package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.widget.DrivesRenderPanel;
import com.inet.setup.panels.widget.DrivesThread;
import com.inet.setup.panels.widget.SortedListModel;
import com.inet.textui.Group;
import com.inet.textui.ListGroup;
import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceNotFoundException;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.IoHelper;
import com.izforge.izpack.util.OsVersion;
import com.izforge.izpack.util.VariableSubstitutor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * The path selection panel.
 */
public class CCPathPanel extends AbstractPanel
{
  private static final long serialVersionUID = 1L;

  /**
   * Root container returned by initPanelGUI; it is also the parent component of the file chooser
   * dialog.
   */
  private JPanel localPanel = new JPanel();
  // select previous installation
  private JPanel pnlPrevInstallation = new JPanel();
  private JPanel pnlPathSelection;
  private JPanel pnlAvailableDrives;
  private JPanel pnlSelection;
  private JButton btnSelection;
  private JTextField txtSelection;
  /**
   * Empty placeholder combo; createPrevInstallationPanel replaces it when earlier installations
   * are found.
   */
  private JComboBox boxPrevInstallation = new JComboBox();
  private ButtonGroup groupSearchButtons = new ButtonGroup();
  /**
   * Field initializers run after the superclass constructor, so the inherited parent and its
   * langpack are available here. The chooser opens at the typed path; if that attempt throws, it
   * falls back to the drive entry currently selected in the list.
   */
  private AbstractAction actionFileOpen = new AbstractAction(parent.langpack.getString("CCPathPanel.search")) {
    public void actionPerformed(ActionEvent e) {
      try {
        createFileChooser(new File(txtSelection.getText().trim()));
      } catch(Exception e1) {
        DrivesRenderPanel panel = ((DrivesRenderPanel) listDrives.getModel().getElementAt(listDrives.getSelectedIndex()));
        createFileChooser(panel.getCurrentDrive());
      }
    }
  };
  /**
   * Re-read on every panelActivate from the names given by getRequiredVariables;
   * createSelectionPanel reads INSTALL_PATH from it, so it must already be set when the GUI is
   * built.
   */
  private FilteredVariables filteredVariables;
  // Lists
  private JList listDrives = new JList(new SortedListModel());
  private JTextField txtInstallationSize;
  /**
   * Set by isValidated when the chosen directory already exists and the user confirms reuse;
   * written out as IS_UPDATE by panelFinish.
   */
  private boolean isUpdate = false;
  /**
   * When true the chosen directory must already exist; isValidated forces it on for a modification
   * install.
   */
  private boolean mustExist = false;
  /**
   * Makes the one-time insertion of the install path's parent into the list happen only on the
   * first activation.
   */
  private boolean first = true;
  /** Orignial installation path when this panel is created. The user will get this value restored, if he chooses in headless mode "cancel" 
   */
  private String origInstallPath;
  /**
   * Cache shared by all instances; null means either not loaded yet or the last load failed, in
   * which case loadDefaultInstallDir tries again.
   */
  private static String defaultInstallDir = null;
  /**
   * The root that the text field's path is considered to start with; switchRoot replaces this
   * prefix when another root is selected.
   */
  private static File currentPath = null;
  /**
   * The earlier installation picked in the combo box, or null once the placeholder entry is
   * selected again.
   */
  private VersionInformation prevVersion = null;

  /**
   * The constructor.
   *
   * @param parent
   *          The parent window.
   * @param idata
   *          The installation data.
   */
  public CCPathPanel(InstallerFrame parent, InstallData idata)
  {
    super(parent, idata, parent.langpack.getString("CCPathPanel.choosepath"), null, null, "com/inet/setup/images/Path48.png");
    // Drive scanning needs a display, so in headless mode the drive list stays empty.
    if(!GraphicsEnvironment.isHeadless()) {
      DrivesThread threadDriveReader = new DrivesThread(getFileRoots(), parent, listDrives);
      threadDriveReader.start();
    }
  }

  public Map<String, String> getRequiredVariables()
  {
    // Each added name maps to null; panelActivate passes this map to readFilteredVariables, which
    // limits the variables this panel reads and writes through filteredVariables.
    Map<String, String> requiredVariables = super.getRequiredVariables();
    requiredVariables.put("modify.izpack.install", null);
    requiredVariables.put("ShowCreateDirectoryMessage", null);
    requiredVariables.put("INSTALL_PATH", null);
    requiredVariables.put("IS_UPDATE", null);
    requiredVariables.put("REDIRECTURLDOC", null);
    requiredVariables.put("REDIRECTURLGS", null);
    requiredVariables.put("I18N_CONFIGMAN_INFO", null);
    requiredVariables.put("INSTALLDATE", null);
    requiredVariables.put("INSTALLPATH", null);
    requiredVariables.put("INSTALLVERSION", null);
    return requiredVariables;
  }

  /**
   * Called when the panel becomes active.
   */
  public void panelActivate()
  {
    idata.getStatHandler().notifyPanelActivation(this);
    filteredVariables = readFilteredVariables(getRequiredVariables());
    super.panelActivate();
    if(!GraphicsEnvironment.isHeadless()){
      // On the first activation outside Windows, the parent of the current install path is added
      // as an entry. For example, /opt/app adds /opt. The contains check avoids a second copy when
      // DrivesThread already listed it.
      if(first && !OsVersion.IS_WINDOWS){
        File installPath = new File(idata.getInstallPath());
        installPath = installPath.getParentFile();
        if (installPath != null) {
          SortedListModel defaultListModel = (SortedListModel) listDrives.getModel();
          DrivesRenderPanel element = new DrivesRenderPanel(installPath, parent);
          if(!defaultListModel.contains(element)) {
            defaultListModel.add(element);
          }
          // The index is looked up after the possible insertion, because a sorted model can place
          // the new entry anywhere.
          listDrives.setSelectedIndex(defaultListModel.getIndexOfElement(element));
        }
        if (listDrives.getSelectedIndex() == -1 && listDrives.getModel().getSize() > 0) {
          listDrives.setSelectedIndex(0);
        }
        first = false;
      }
      // On later activations, or when nothing matched, the first entry is selected so that a
      // current root exists.
      if (listDrives.getSelectedIndex() == -1 && listDrives.getModel().getSize() > 0) {
        listDrives.setSelectedIndex(0);
      }
      // currentPath is seeded from the selected entry so that a later switchRoot knows which
      // prefix to replace.
      Object elementAt = ((SortedListModel) listDrives.getModel()).getElementAt(listDrives.getSelectedIndex());
      if(elementAt != null) {
        currentPath = ((DrivesRenderPanel) elementAt).getCurrentDrive();
      }

      // Sums the raw byte counts of the selected packs. For example, packs of 10,000,000 and
      // 5,000,000 bytes give 15,000,000 bytes, which Pack.toByteUnitsString formats for display.
      long installationBytes = 0;
      for (Pack pack : idata.getSelectedPacks()) {
        installationBytes += pack.nbytes;
      }
      txtInstallationSize.setText(parent.langpack.getString("CCPathPanel.InstallSize") + ": " + Pack.toByteUnitsString(installationBytes));
    }
  }

  /**
   * Called when the panel becomes inactive.
   */
  public void panelFinish()
  {
    String choosenPath = txtSelection.getText().trim();
    // On Unix-like systems a shell-style escaped space becomes a plain space, so "/opt/my\ app" is
    // stored as "/opt/my app".
    if(OsVersion.IS_LINUX || OsVersion.IS_MAC || OsVersion.IS_OSX || OsVersion.IS_UNIX) {
      choosenPath = choosenPath.replace("\\ ", " ");
    }
    // The same path is stored in the install data and in both the INSTALL_PATH and INSTALLPATH
    // variables.
    idata.setInstallPath(choosenPath);
    filteredVariables.setVariable("INSTALL_PATH", choosenPath);
    filteredVariables.setVariable("INSTALLPATH",choosenPath);
    filteredVariables.setVariable("modify.izpack.install", "false");
    filteredVariables.setVariable("ShowCreateDirectoryMessage", "true");
    filteredVariables.setVariable("IS_UPDATE", Boolean.toString(isUpdate));
    filteredVariables.setVariable("REDIRECTURLDOC", "client/documentation/manual.html");
    filteredVariables.setVariable("REDIRECTURLGS", "client/documentation/gettingstarted.html");
    // Subtitle for the ConfigMan without markup
    String subtitle = parent.langpack.getString("config_select.subtitle");
    try {
      // Removes every tag-like span between < and >, matching the shortest span each time. For
      // example, "<b>Pick</b> one" becomes "Pick one".
      subtitle = subtitle.replaceAll("\\<.*?\\>", "");
    } catch (Exception e) {
    }
    filteredVariables.setVariable("I18N_CONFIGMAN_INFO", subtitle);
    // Here we delete the tmp directory from the installation
    String tmp = choosenPath + File.separator + "setup_tmp" + File.separator;
    if(new File(tmp).exists()) {
      deleteTmp(tmp);
    }
    putToSummary(parent.langpack.getString("CCPathPanel.heading"), choosenPath, 0 ); // prio 0
    // Only when the chosen path equals the earlier installation picked in the combo are its stored
    // values copied back into the install data.
    if(prevVersion != null && prevVersion.hasSamePath(choosenPath)){
      putPrevValuesToInstallation();
    }
  }

  /**
   * Inits panel GUI.
   *
   * @return JPanel
   */
  public JPanel initPanelGUI()
  {
    // Grid rows: 0 holds the drives list, which takes the extra height; 1 holds the earlier
    // installations; 2 holds the path field.
    localPanel.setLayout(new GridBagLayout());

    // Panel contain lists of available drives
    if(!GraphicsEnvironment.isHeadless()) {
      pnlAvailableDrives = createDrivesPanel();
      String drivesPanelLabel = "CCPathPanel.drives";
      if (OsVersion.IS_LINUX) {
        drivesPanelLabel = "CCPathPanel.drives" + ".linux";
      }
      pnlAvailableDrives.setBorder(BorderFactory.createTitledBorder(parent.langpack.getString(drivesPanelLabel)));
      localPanel.add(pnlAvailableDrives, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, GUIUtils
              .TITLED_INSETS_TOP, 0, 0));
    }
      Preferences prefs = Preferences.systemRoot();
      prefs = prefs.node("crinstallpreferences");

      // Null means no usable earlier installation was found, and the row is then omitted.
      pnlPrevInstallation = createPrevInstallationPanel();
      if(pnlPrevInstallation != null) {
        TitledBorder createTitledBorder = BorderFactory.createTitledBorder(parent.langpack.getString("CCPathPanel.prevselection"));
        Border createEmptyBorder = BorderFactory.createEmptyBorder(5, 10, 10, 10);
        pnlPrevInstallation.setBorder(BorderFactory.createCompoundBorder(createTitledBorder, createEmptyBorder));
        localPanel.add(pnlPrevInstallation, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                GUIUtils.TITLED_INSETS_BOTTOM, 0, 0));
      }
    // Panel containing selected path and some control elements
    pnlPathSelection = createSelectionPanel();
    pnlPathSelection.setBorder(BorderFactory.createTitledBorder(parent.langpack.getString("CCPathPanel.pathselection")));
    localPanel.add(pnlPathSelection, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils
            .TITLED_INSETS_BOTTOM, 0, 0));

    return localPanel;
  }
  
  private void putPrevValuesToInstallation() {
    // Bookkeeping keys describing the old installation are skipped, so only its other settings are
    // carried over. The names are lower-case because preference keys are compared lower-cased.
    ArrayList<String> ignore = new ArrayList<String>();
    ignore.add("COMPONENT_TO_INSTALL".toLowerCase());
    ignore.add("INSTALLDATE".toLowerCase());
    ignore.add("INSTALLPATH".toLowerCase()); 
    ignore.add("INSTALLVERSION".toLowerCase()); 
    ignore.add("INSTALLVERSION".toLowerCase()); 
    
    Preferences prefs = prevVersion.getNode();
    try {
      String[] keys = prefs.keys();
      for (String key : keys) {
        if (!ignore.contains(key.toLowerCase())) {
          // Each stored key becomes an upper-case install variable with its stored value; for
          // example, key server_port sets SERVER_PORT.
          idata.setVariable(key.toUpperCase(), prefs.get(key, ""));
        }
      }
    } catch (BackingStoreException e) {
      Debug.error(e);
    }
    
  }

  /**
   * Each child node under the given root describes one recorded installation. Missing keys fall
   * back to the defaults "path", "Version 0", "0" and "null".
   */
  private ArrayList<VersionInformation> readPrefs(Preferences prefs) {
    ArrayList<VersionInformation> vrList = new ArrayList<VersionInformation>();
    try {
      String[] keys = prefs.childrenNames();
      for (String child : keys) {
        Preferences node = prefs.node(child);
        String path = node.get("INSTALLPATH".toLowerCase(), "path");
        String version = node.get("INSTALLVERSION".toLowerCase(), "Version 0");
        String date = node.get("INSTALLDATE".toLowerCase(), "0");
        String component = node.get("COMPONENT_TO_INSTALL".toLowerCase(), "null");

        // Remove installation nodes without valid information
        if(path.equalsIgnoreCase("path") && version.equalsIgnoreCase("Version 0")
            && date.equalsIgnoreCase("0") && "COMPONENT_TO_INSTALL".toLowerCase().equalsIgnoreCase("null")) {
          node.removeNode();
        } else {
          // The VersionInformation constructor parses the date as a long, so a non-numeric stored
          // date throws NumberFormatException; this method catches only BackingStoreException.
          VersionInformation versionrenderer = this.new VersionInformation(version, path, date, node);
          // The default "null" is non-blank, so an entry without a component key still gets "null"
          // as its component name.
          if(component.trim().length() > 0) {
            versionrenderer.addComponentName(component.trim());
          }
          vrList.add(versionrenderer);
        }

      }
    } catch (BackingStoreException e) {
      Debug.error(e);
    }
    return vrList;
  }
  
/**
   * Creates the upper panel for choosing the path.
   *
   * @return The assembled panel for upper path panel.
   */
  private JPanel createPrevInstallationPanel()
  {
    JPanel pnlPrev = new JPanel();
    pnlPrev.setLayout(new BorderLayout());
    // get a previous installation from the prefs for user and system
    ArrayList<VersionInformation> vrList = new ArrayList<VersionInformation>();
    Preferences prefs = Preferences.systemRoot();
    prefs = prefs.node("crinstallpreferences");
    vrList.addAll(readPrefs(prefs));
    prefs = Preferences.userRoot();
    prefs = prefs.node("crinstallpreferences");
    vrList.addAll(readPrefs(prefs));
    // remove older double installations
    ArrayList<VersionInformation> vrListCopy = new ArrayList<VersionInformation>();
    vrListCopy = new ArrayList<VersionInformation>(vrList);
    for (VersionInformation versionRenderer : vrList) {
      for (VersionInformation versionRenderer2 : vrList) {
        if(versionRenderer.hasSamePath(versionRenderer2) && versionRenderer != versionRenderer2) {
          if(versionRenderer.isInstallationAfter(versionRenderer2)){
            vrListCopy.remove(versionRenderer2);
          } else {
            vrListCopy.remove(versionRenderer);
          }
        }
      }
      // skip not existing paths
      if(versionRenderer.path.exists() == false) {
        vrListCopy.remove(versionRenderer);
      }
    }
    vrList = vrListCopy;

    // no older version found...
    if(vrList.size() == 0) {
      return null;
    }

    // The entry at index 0 is a text prompt, and it is selected so that no earlier installation is
    // preselected.
    boxPrevInstallation = new JComboBox(vrList.toArray());
    boxPrevInstallation.insertItemAt(parent.langpack.getString("CCPathPanel.prevSelection"), 0);
    boxPrevInstallation.setSelectedIndex(0);
    boxPrevInstallation.addActionListener(new ActionListener() {

      // Picking an entry records it as prevVersion and puts its path into the text field. The
      // prompt at index 0 is then replaced by the "no previous selection" text. The
      // case-insensitive comparison makes this swap happen only once.
      public void actionPerformed(ActionEvent e) {
        Object selectedItem = boxPrevInstallation.getSelectedItem();
        if(selectedItem instanceof VersionInformation) {
          VersionInformation r = (VersionInformation) selectedItem;
          prevVersion  = r;
          txtSelection.setText(r.getPath().getAbsolutePath());
          // replace the first entry once the user has selected an old installation path
          if(!parent.langpack.getString("CCPathPanel.noPrevSelection").equalsIgnoreCase(boxPrevInstallation.getItemAt(0).toString())){
            boxPrevInstallation.removeItemAt(0);
            boxPrevInstallation.insertItemAt(parent.langpack.getString("CCPathPanel.noPrevSelection"), 0);
          }
        }
      }
    });
    boxPrevInstallation.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Selecting the prompt text, which is not a VersionInformation, clears prevVersion, so
        // panelFinish will copy no old values.
        int stateChange = e.getStateChange();
        Object item = e.getItem();
        if(stateChange == ItemEvent.SELECTED && !(item instanceof VersionInformation)) {
          prevVersion = null;
        }
      }
    });
    pnlPrev.add(boxPrevInstallation, BorderLayout.CENTER);

    return pnlPrev;
  }

  /**
   * Creates the center panel for choosing the path.
   *
   * @return The assembled panel for center path panel.
   */
  private JPanel createSelectionPanel()
  {
    pnlSelection = new JPanel();
    pnlSelection.setLayout(new GridBagLayout());

    // The input field
    origInstallPath = filteredVariables.getVariable("INSTALL_PATH");
    txtSelection = new JTextField(origInstallPath);
    txtSelection.setName("CCPathPanel_txtSelection");
    // The search button
    btnSelection = new JButton(actionFileOpen);
    btnSelection.setName("btnSelection");

    groupSearchButtons.add(btnSelection);

    pnlSelection.add(txtSelection, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));
    pnlSelection.add(btnSelection, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0));

    return pnlSelection;
  }


  /**
   * Assemble and return JPanel with available drives
   *
   * @return the panel with the drives list and the installation size
   */
  private JPanel createDrivesPanel()
  {
    // TextField showing the installation size
    txtInstallationSize = new JTextField();
    txtInstallationSize.setMargin(new Insets(5, 10, 5, 10));
    txtInstallationSize.setHorizontalAlignment(JTextField.TRAILING);
    txtInstallationSize.setEditable(false);
    txtInstallationSize.setFocusable(false);
    txtInstallationSize.setName("CCPathPanel_txtInstallationSize");
    txtInstallationSize.setBackground(new JTextField().getBackground());

    listDrives.setName("listDrives");
    listDrives.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // DrivesRenderPanel entries are their own renderers and are returned as the cell component.
    listDrives.setCellRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
        if(value instanceof DrivesRenderPanel) {
          DrivesRenderPanel listDrivesCell = (DrivesRenderPanel) value;
          return listDrivesCell;
        }

        return this;
      }
    });
    listDrives.addMouseListener(new MouseAdapter() {

      // A double click opens the chooser at the selected entry's drive.
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() > 1) {
          DrivesRenderPanel panel = ((DrivesRenderPanel) listDrives.getModel().getElementAt(listDrives.getSelectedIndex()));
          createFileChooser(panel.getCurrentDrive());
        }
      }

    });
    listDrives.addListSelectionListener(new ListSelectionListener() {

      @Override
      public void valueChanged(ListSelectionEvent e) {
        // Only adjusting events update the path here; keyboard navigation is handled by the key
        // listener below.
        if(e.getValueIsAdjusting()) {
          updateSelection();
        }
      }
    });
    // Every key event (typed, pressed or released) recomputes the root for the current list
    // selection.
    listDrives.addKeyListener(new KeyListener() {

      @Override
      public void keyTyped(KeyEvent e) {
        updateSelection();
      }

      @Override
      public void keyReleased(KeyEvent e) {
        updateSelection();
      }

      @Override
      public void keyPressed(KeyEvent e) {
        updateSelection();
      }
    });
    JScrollPane scrollDrivesList = new JScrollPane(listDrives, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {

      // Keeps the list at least 150 pixels tall for both minimum and preferred size.
      public Dimension getMinimumSize()
      {
        Dimension minimumSize = super.getMinimumSize();
        minimumSize.height = Math.max(minimumSize.height, 150);
        return minimumSize;
      }

      public Dimension getPreferredSize()
      {
        Dimension preferredSize = super.getPreferredSize();
        preferredSize.height = Math.max(preferredSize.height, 150);
        return preferredSize;
      }
    };
    scrollDrivesList.setBorder(new JTextField().getBorder());

    scrollDrivesList.getVerticalScrollBar().setUnitIncrement(10);

    JPanel pnlWrapper = new JPanel();
    pnlWrapper.setLayout(new GridBagLayout());
    pnlWrapper.add(scrollDrivesList, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            new Insets(0, 10, 10, 10), 0, 0));
    pnlWrapper.add(txtInstallationSize, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 10, 10, 10), 0, 0));

    return pnlWrapper;
  }

  /**
   * Updates the value of the selected drive on install path
   */
  private void updateSelection()
  {
    // Rewrites the path's root prefix from currentPath to the newly selected entry's root, then
    // records the returned root as the new currentPath.
    DrivesRenderPanel panel = ((DrivesRenderPanel) listDrives.getModel().getElementAt(listDrives.getSelectedIndex()));
    currentPath = switchRoot(txtSelection.getText().trim(), panel.getCurrentDrive(), currentPath);
  }

  /**
   * Builds the entry list for DrivesThread. On Windows it lists the file system roots except
   * floppy drives. On Linux it uses a fixed set: /, /opt, /usr/share, the home directory and its
   * Desktop. On Mac it uses /Applications plus every directory under /Volumes. Other systems get
   * null.
   */
  private List<File> getFileRoots()
  {
    List<File> rootDrives = new ArrayList<File>();
    if (OsVersion.IS_WINDOWS) {
      FileSystemView fileSystemView = FileSystemView.getFileSystemView();
      List<File> roots = Arrays.asList(File.listRoots());
      for (File file : roots) {
        if (!fileSystemView.isFloppyDrive(file)) {
          rootDrives.add(file);
        }
      }
      return rootDrives;
    } else if (OsVersion.IS_LINUX && !OsVersion.IS_MAC) {
      String property = System.getProperty("user.home");
      String sep = String.valueOf(File.separatorChar);
      rootDrives.add(new File(sep));
      rootDrives.add(new File(sep + "opt" + sep));
      rootDrives.add(new File(sep + "usr" + sep + "share" + sep));
      rootDrives.add(new File(property + sep));
      rootDrives.add(new File(property + sep + "Desktop" + sep));
      return rootDrives;
    } else if(OsVersion.IS_MAC) {
      String sep = String.valueOf(File.separatorChar);
      File f = new File(sep + "Volumes" + sep);
      File[] listFiles = f.listFiles(new FileFilter() {
        public boolean accept(File pathname)
        {
          return pathname.isDirectory();
        }
      });
      rootDrives.add(new File(sep + "Applications" + sep));
      for (File file : listFiles) {
        rootDrives.add(file);
      }
      return rootDrives;
    }

    return null;
  }

  /**
   * Checks if the directory exists or if it can be created.
   *
   * @return true if both conditions are true else false
   */
  public boolean isValidated()
  {
    // Get the directory name
    String choosenPath = txtSelection.getText().trim();
    // Relative input is resolved against the working directory.
    if(choosenPath != null && choosenPath.length() > 0) {
      choosenPath = new File(choosenPath).getAbsolutePath();
    }

	boolean ok = true;
	// Empty input is an error when the directory must exist. Otherwise the user is asked whether
	// to continue, and only answer code 47 accepts. The INSTALL_PATH variable is then used as the
	// path.
	if (choosenPath.length() == 0) {
	    
	  if(isMustExist()){
	    emitError(parent.langpack.getString("installer.error"), 
        parent.langpack.getString("CCPathPanel.required"));
	    if (GraphicsEnvironment.isHeadless())
	    	txtSelection.setText(origInstallPath);		
		  txtSelection.requestFocus();
		  return false;
	  }
	    ok = askQuestion(parent.langpack.getString("installer.Message"), parent.langpack
	            .getString("TargetPanel.emptyTargetMsg"), 
	            37) == 47;
	    if (!ok) {
	      txtSelection.requestFocus();
	      return false;
	    }
	    choosenPath = filteredVariables.getVariable("INSTALL_PATH");
	    txtSelection.setText(choosenPath);
	}
    
    // A modification install requires a .installationinformation file in the chosen directory and
    // forces mustExist on.
    boolean modifyinstallation = "true".equalsIgnoreCase(filteredVariables.getVariable("modify.izpack.install"));
    if(modifyinstallation){
      mustExist = true;
      
      File installationinformation = new File(txtSelection.getText().trim() + File.separator + ".installationinformation");
      if(!installationinformation.exists()){
        emitError(parent.langpack.getString("installer.error"), 
            parent.langpack.getString("CCPathPanel.required.forModificationInstallation"));
        if (GraphicsEnvironment.isHeadless())
        	txtSelection.setText(origInstallPath);		
        txtSelection.requestFocus();
        return false;
      }
    }
    

    // A leading "~" is replaced by the user.home property; for example, "~/app" with home /home/u
    // becomes /home/u/app.
    String typedPath = txtSelection.getText().trim();
    if(typedPath.startsWith("~")){
      String home = System.getProperty("user.home");
      choosenPath = home + typedPath.substring(1);
    }
    // The absolute form is written back so that the field shows exactly the path being checked.
    File path = new File(choosenPath).getAbsoluteFile();
    choosenPath = path.toString(); 
    txtSelection.setText(choosenPath);
        
    // The checks run in order: must exist, otherwise the nearest existing ancestor must be
    // writable, otherwise an existing directory needs confirmation and marks the run as an update.
    // A new directory means a fresh install. In headless mode each refusal restores
    // origInstallPath in the field.
    if(isMustExist()){
      if(!path.exists()){
        emitError(parent.langpack.getString("installer.error"), 
            parent.langpack.getString("CCPathPanel.required"));
        if (GraphicsEnvironment.isHeadless())
        	txtSelection.setText(origInstallPath);		
        txtSelection.requestFocus();
        return false;
      }
      
    } else if (!isWriteable())
    {
      emitError(parent.langpack.getString("installer.error"), parent.langpack.getString("TargetPanel.notwritable"));
      if (GraphicsEnvironment.isHeadless())
    	  txtSelection.setText(origInstallPath);		
      txtSelection.requestFocus();
      return false;
    }
    else if (!isMustExist() && path.exists())
    {
      // We put a Warning message here for existing directory.
      // Question asking if it can be used, installed over, or
      // if should cancel.

      int res = askQuestion(parent.langpack.getString("installer.Message"), parent
          .langpack.getString("TargetPanel.warnMsg"), 37,
          47);
      ok = (res == 47);
      if (!ok && GraphicsEnvironment.isHeadless()) {
    	  txtSelection.setText(origInstallPath);
      }
      isUpdate = true;
    } else {
      isUpdate = false;
    }

    if (!ok) {
      txtSelection.requestFocus();
      return false;
    }
    // The variables are written only after every check has passed, which is why panelFinish is
    // called from here.
    panelFinish();
    return super.isValidated();
  }
  

  /**
   * @return the mustExist
   */
  public boolean isMustExist() {
    return mustExist;
  }
  
  /**
   * @param b the mustExist to set
   */
  public void setMustExist(boolean b) {
    this.mustExist = b;
  }

  /**
   * Deletes the directory wich contains all temporary files.
   *
   * @param delete_dir
   *          C:/install/setup_tmp
   */
  private void deleteTmp(final String delete_dir)
  {
    // Deletes depth first: plain files go at once, subdirectories are collected, emptied
    // recursively and then deleted, and finally the directory itself is removed. A listing that
    // returns null stops quietly. Any exception is reported through emitError using its message.
    try {
      Vector<String> dirs = new Vector<String>();
      File f = new File(delete_dir);
      if (!f.exists())
        return;
      File[] list = f.listFiles();
      if (list == null)
        return;
      if (list.length == 0) {
        f.delete();
      } else {
        int i = 0;
        for (i = 0; i < list.length; i++) {
          if(list[i].isFile()){
            list[i].delete();
          } else {
            dirs.addElement(list[i].getAbsolutePath());
          }
        }
        for (int j = 0; j < dirs.size(); j++) {
          deleteTmp(dirs.elementAt(j));
          new File(dirs.elementAt(j)).delete();
        }
        f.delete();
      }
    } catch (Exception e) {
      emitError(null, e.getMessage());
    }
  }

  /**
   * Determines if the selected installation path is writeable.
   *
   * @return true if the directory for the installation path is writeable.
   */
  public boolean isWriteable()
  {
    // Checks the nearest ancestor that exists. For example, for /opt/new/app with only /opt
    // present, /opt is tested. Null means no ancestor exists, and the path counts as not writable.
    File existParent = IoHelper.existingParent(new File(txtSelection.getText().trim()));

    if (existParent == null) {
      return false;
    }

    // On Windows, write access is probed by creating a temporary file in that directory and
    // deleting it, or deleting it on exit if the delete throws. Elsewhere File.canWrite decides.
    if (OsVersion.IS_WINDOWS) {
      File tmpFile = null;
      try {
        tmpFile = File.createTempFile("izWrTe", ".tmp", existParent);
      } catch (IOException e) {
        Debug.log(e.toString(),getClass());
        return false;
      }
      finally {
        if (tmpFile != null) {
          try {
            tmpFile.delete();
          } catch (Exception e) {
            tmpFile.deleteOnExit();
          }
        }
      }
      return true;
    }

    return existParent.canWrite();
  }

  public static String getDefaultInstallDir() {
    return defaultInstallDir;
  }

  public static void setDefaultInstallDir(String installDir) {
    defaultInstallDir = installDir;
  }

  /**
   * In the text UI the path field is the only entry and is edited directly.
   */
  @Override
  public Group getTextUiGroup() {
    ListGroup g = new ListGroup();
    g.addEntry(parent.langpack.getString("CCPathPanel.pathselection"), txtSelection);
    return g;
  }

  private void generatePath(File selectedFile)
  {
    String absolutePath = selectedFile.getAbsolutePath();
    txtSelection.setText(absolutePath);
  }

  /**
   * Moves the path onto another root and returns the root to record. If either root is null, the
   * text is only made absolute and that file is returned. Equal roots change nothing, and empty
   * text becomes the new root itself.
   */
  private File switchRoot(String currentTextFieldContent, final File destinationDriveFile, final File sourceDriveFile)
  {
    if(destinationDriveFile == null || sourceDriveFile == null) {
      File file = new File(currentTextFieldContent);
      txtSelection.setText(file.getAbsolutePath());
      return file;
    }

    if(destinationDriveFile.equals(sourceDriveFile)) {
      return destinationDriveFile;
    }

    if(currentTextFieldContent.trim().length() == 0) {
      txtSelection.setText(destinationDriveFile.getAbsolutePath());
      return destinationDriveFile;
    }

    // Set the targetPath to destinationDriveFile
    String sourceDrive = sourceDriveFile.getAbsolutePath();
    String destinationDrive = destinationDriveFile.getAbsolutePath();
    // Both roots get a trailing separator so that only a whole root is swapped. For example,
    // C:\app\x from C:\ to D:\ becomes D:\app\x.
    sourceDrive = sourceDrive.endsWith(File.separator) ? sourceDrive : sourceDrive + File.separator;
    destinationDrive = destinationDrive.endsWith(File.separator) ? destinationDrive : destinationDrive + File.separator;

    // Replace windows backslash with regex safe one
    sourceDrive = sourceDrive.replace("\\", "\\\\");
    destinationDrive = destinationDrive.replace("\\", "\\\\");

    currentTextFieldContent = currentTextFieldContent.replaceFirst(sourceDrive, destinationDrive);
    txtSelection.setText(currentTextFieldContent);

    return destinationDriveFile;
  }


  /**
   * Create a File Chooser
   *
   * @throws HeadlessException
   */
  private void createFileChooser(File preselection) throws HeadlessException
  {
    // Walk up to the first existing directory, remembering the missing part
    String selectedFileName = null;
    // Walks up to the first existing ancestor while collecting the missing trailing part. For
    // example, /opt/new/app with only /opt present opens at /opt with the name new/app prefilled.
    while(preselection.exists() == false && preselection.getParent() != null && preselection.getParent() != "") {
      String tmp = selectedFileName != null ? File.separator + selectedFileName : "";
      selectedFileName = preselection.getName() + tmp;
      preselection = new File(preselection.getParent());
    }
    JFileChooser fileDialog = new JFileChooser(preselection.getAbsolutePath());
    fileDialog.setLocale(Locale.getDefault());
    // updateUI rebuilds the chooser's UI after the locale change.
    fileDialog.updateUI();
    FileChooserUI fileChooserUI = fileDialog.getUI();
    // The basic UI lets the name field be prefilled directly; other UIs get a preselected file
    // instead. With no missing part, the APP_NAME variable is suggested as the directory name.
    if(fileChooserUI instanceof BasicFileChooserUI) {
      BasicFileChooserUI basicFileChooserUI = (BasicFileChooserUI) fileChooserUI;
      if(selectedFileName != null) {
        basicFileChooserUI.setFileName(new File(preselection, selectedFileName).getAbsolutePath());
        basicFileChooserUI.setDirectoryName(new File(preselection, selectedFileName).getAbsolutePath());
      } else {
    	// no previous value - take inetstaller name as name of directory
        basicFileChooserUI.setFileName(idata.getVariable("APP_NAME"));
        basicFileChooserUI.setDirectoryName(idata.getVariable("APP_NAME"));
      }
    } else {
      if(selectedFileName != null) {
        fileDialog.setSelectedFile(new File(preselection, selectedFileName));
      } else {
    	// no previous value - take inetstaller name as name of directory
        fileDialog.setSelectedFile(new File(preselection.getAbsolutePath() + File.separator + idata.getVariable("APP_NAME")));
      }
    }

    fileDialog.setMultiSelectionEnabled(false);
    fileDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fileDialog.setFileFilter(new javax.swing.filechooser.FileFilter() {

      public String getDescription()
      {
        return parent.langpack.getString("ServletPanel.directorys_only");
      }

      public boolean accept(File f)
      {
        return f.isDirectory();
      }
    });
    // Take over the directory the user has chosen
    if (fileDialog.showOpenDialog(localPanel) == JFileChooser.APPROVE_OPTION) {
      File selectedFile = fileDialog.getSelectedFile();
      // Only directories are accepted, but if a regular file comes back anyway its parent
      // directory is used.
      if(selectedFile.isFile()) {
        selectedFile = selectedFile.getParentFile();
      }
      generatePath(selectedFile);
    }
  }

  /**
   * Loads the path of the default installation directory. This will be read from the default
   * install data.
   *
   * @param parentFrame
   *          InstallerFram
   * @param idata
   *          InstallData
   */
  public static void loadDefaultInstallDir(InstallerFrame parentFrame, InstallData idata)
  {
    // check, if we already know!
    String def = getDefaultInstallDir();
    // The first successful call fills the static cache, and later calls return at once.
    if(def != null) {
      return;
    }
    BufferedReader br = null;
    try {
      // the default installation dir (if there is one)
      InputStream in = null;
      // there are two names, depending on the os
      if (OsVersion.IS_WINDOWS) {
        try {
          in = parentFrame.getResource("TargetPanel.dir.windows");
        } catch (ResourceNotFoundException rnfe) {
          // ignored
        }
      } else if (OsVersion.IS_OSX) {
        try {
          in = parentFrame.getResource("TargetPanel.dir.macosx");
        } catch (ResourceNotFoundException rnfe) {
          // ignored
        }
      } else {
        String os = System.getProperty("os.name");
        os = os.replace(' ', '_');
        os = os.toLowerCase();
        try {
          in = parentFrame.getResource("TargetPanel.dir." + os);
        } catch (ResourceNotFoundException rnfe) {
          // ignored
        }
        if (in == null) {
          try {
            in = parentFrame.getResource("TargetPanel.dir.unix");
          } catch (ResourceNotFoundException eee) {
            // ignored
          }
        }
      }
      if (in == null) {
        try {
          in = parentFrame.getResource("TargetPanel.dir");
        } catch (ResourceNotFoundException eee) {
          // ignored
        }
      }
      // is there any value there?
      if (in != null) {
        // we found a default install dir. It could still be
        // parametrized so we have to check that.
        InputStreamReader isr = new InputStreamReader(in);
        br = new BufferedReader(isr);
        String line;
        while (true) {
          line = br.readLine();
          // abort if there is no more input
          if (line == null) {
            break;
          }
          // ignore empty lines
          line = line.trim();
          // The first non-blank trimmed line is used, after ${...}-style variables are substituted
          // from the install data.
          if ("".equals(line)) {
            continue;
          }
          // else we use it
          defaultInstallDir = line;
          VariableSubstitutor vs = new VariableSubstitutor(idata.getVariables());
          defaultInstallDir = vs.substitute((defaultInstallDir), null);
          break;
        }

      }
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure clears the cache so that a later call can try again.
      defaultInstallDir = null;
    } finally {
      try {
        if (br != null) {
          br.close();
        }
      } catch (IOException ignored) {
        // ignore
      }
    }
  }

  /**
   * One recorded installation read from a preference node. Its date is stored as milliseconds, and
   * the raw string is kept as the timestamp.
   */
  private class VersionInformation{
    private final String version;
    private final File path;
    private final Date date;
    private final String timestamp;
    private String compName = "";
    private final Preferences node;

    public VersionInformation(String version, String path, String date, Preferences node) {
      this.version = version;
      this.node = node;
      this.path = new File(path);
      this.timestamp = date;
      this.date = new Date(Long.parseLong(date));
    }

    public void addComponentName(String compNameLocal) {
      this.compName = compNameLocal;
    }

    /**
     * File.equals compares abstract pathnames without resolving them, so a relative and an
     * absolute form of the same directory are unequal.
     */
    public boolean hasSamePath(String choosenPath) {
      try {
        File f = new File(choosenPath);
        return this.path.equals(f);
      } catch(Exception e) {
        return false;
      }
    }

    @Override
    public String toString() {
      // The combo text is a component label for three recognised component keys, then the version,
      // the short date in the default locale and the absolute path.
      String dateString = "";
      try {
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
        dateString = " (" + format.format(getDate()) + ") ";
      } catch (Exception e) {
      }
      String name = "";
      if(compName != null && !compName.isEmpty()) {
        if(compName.equalsIgnoreCase("designer")) {
          name = "i-net Designer";
        } else if (compName.equalsIgnoreCase("server")) {
          name = "i-net Clear Reports Server";
        } else if(compName.equalsIgnoreCase("custom")) {
          name = "i-net Clear Reports Server/Designer";
        }
      }
      return name + " - Version "  + getVersion() + dateString + getPath().getAbsolutePath();
    }

    public String getVersion() {
      return version;
    }

    public File getPath() {
      return path;
    }

    public Date getDate() {
      return date;
    }

    public String getTimestamp() {
      return timestamp;
    }

    public boolean hasSamePath(VersionInformation vr) {
      return this.path.equals(vr.getPath());
    }

    /**
     * The comparison is strict, so equal dates are not "after" in either direction.
     */
    public boolean isInstallationAfter(VersionInformation vr) {
      return this.date.after(vr.getDate());
    }

    public Preferences getNode() {
      return node;
    }
  }

}
