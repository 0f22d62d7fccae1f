/*
 * Drives a Swing installer panel where the user picks the installation directory, either by typing
 * it, by choosing a root from a list of drives or common folders, or through a directory chooser.
 * The constructor starts a background thread that fills the drives list. panelActivate must run
 * before the GUI is built, because it loads the filtered variables that the selection field reads
 * its initial path from. Later it selects a list entry and shows the total size of the selected
 * packs. Changing the list selection rewrites the typed path onto the new root through switchRoot,
 * tracked in the static currentPath. isValidated checks and normalizes the typed path, then calls
 * panelFinish to publish INSTALL_PATH and related variables.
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

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * The path selection panel class.
 * 
 */
public class CCPathPanel extends AbstractPanel {

  private static final long serialVersionUID = 1L;

  // the panel without a border
  private JPanel localPanel = new JPanel();

  private JPanel pnlPathSelection;

  private JPanel pnlAvailableDrives;

  private JPanel pnlSelection; // panel to accept data

  private JButton btnSelection; // button for opening a directory selection dialog

  private JTextField txtSelection; // field for selected path

  private ButtonGroup groupSearchButtons = new ButtonGroup();

  /**
   * Opens the directory chooser at the typed path; if that throws, it falls back to the root of
   * the currently selected drives list entry.
   */
  private AbstractAction actionFileOpen = new AbstractAction(parent.langpack.getString("CCPathPanel.search"))
  {
    public void actionPerformed( ActionEvent e )
    {
      try
      {
        createFileChooser( new File( txtSelection.getText().trim() ) );
      }
      catch( Exception e1 )
      {
        DrivesRenderPanel panel = (DrivesRenderPanel)listDrives.getModel()
            .getElementAt( listDrives.getSelectedIndex() );
        createFileChooser( panel.getCurrentDrive() );
      }

    }
  };

  /**
   * Restricted view of the installer variables; only the keys listed in getRequiredVariables are
   * requested. It is assigned in panelActivate, and createSelectionPanel reads from it.
   */
  private FilteredVariables filteredVariables;

  /**
   * Holds DrivesRenderPanel elements; the sorted model is filled by DrivesThread and, on the first
   * activation outside Windows, by panelActivate.
   */
  private JList listDrives = new JList( new SortedListModel() );

  private JTextField txtInstallationSize; // fields to show size

  /**
   * Set by isValidated when the chosen directory already exists; it is published as IS_UPDATE in
   * panelFinish.
   */
  private boolean isUpdate = false;

  /**
   * When true, isValidated requires the path to exist instead of checking writability; a
   * modification install forces it to true and nothing here resets it.
   */
  private boolean mustExist = false;

  /**
   * Limits the extra list entry added in panelActivate to the first activation only.
   */
  private boolean first = true;

  /**
   * Path shown when the field was created; headless validation failures restore the field to this
   * value.
   */
  private String origInstallPath;

  private static String defaultInstallDir = null;
  
  /**
   * Static, so it is shared by all instances: the root that the text field content was last mapped
   * to, used by switchRoot as the source root.
   */
  private static File currentPath = null;

  /**
   * The constructor.
   * 
   * @param parent the parent window
   * @param idata the installation data
   */
  public CCPathPanel( InstallerFrame parent, InstallData idata )
  {
    // The drive list is filled on a separate thread, so the list may still be empty when the panel
    // is first activated.
    super( parent, idata, parent.langpack.getString("CCPathPanel.choosepath"), null, null , "com/inet/setup/images/Path48.png");

    /*
     * Read the available drives in the background.
     */
    DrivesThread threadDriveReader = new DrivesThread( getFileRoots(), parent, listDrives );
    threadDriveReader.start();
  }

  @Override
  public Map<String, String> getRequiredVariables()
  {
    // Only these keys are passed to readFilteredVariables, so panelFinish and isValidated can only
    // read or write these variables through filteredVariables.
    HashMap<String, String> requiredVariables = new HashMap<String, String>();
    requiredVariables.put( "modify.izpack.install", "" );
    requiredVariables.put( "ShowCreateDirectoryMessage", "" );
    requiredVariables.put( "INSTALL_PATH", "" );
    requiredVariables.put( "IS_UPDATE", "" );
    requiredVariables.put( "REDIRECTURLDOC", "" );
    requiredVariables.put( "REDIRECTURLGS", "" );
    requiredVariables.put( "I18N_CONFIGMAN_INFO", "" );
    return requiredVariables;
  }

  @Override
  public void panelActivate()
  {
    idata.getStatHandler().notifyPanelActivation(this);
    // Must happen before anything reads filteredVariables, including createSelectionPanel, which
    // takes the initial path from INSTALL_PATH.
    this.filteredVariables = readFilteredVariables(getRequiredVariables());

    super.panelActivate();

    // Check if we have GraphicsEnvironment
    if( !GraphicsEnvironment.isHeadless() )
    {
      // On the first activation outside Windows, the parent of the current install path is added
      // as an extra root and selected, so the list matches the default path. For example, /opt/app
      // adds /opt unless an equal entry is already there.
      if( first && !OsVersion.IS_WINDOWS )
      {
        File installPath = new File( idata.getInstallPath() );
        installPath = installPath.getParentFile();
        if( installPath != null )
        {
          SortedListModel defaultListModel = (SortedListModel)listDrives.getModel();
          DrivesRenderPanel element = new DrivesRenderPanel( installPath, parent );
          if( !defaultListModel.contains( element ) )
          {
            defaultListModel.add( element );
          }

          listDrives.setSelectedIndex( defaultListModel.getIndexOfElement( element ) );
        }

        // If the parent lookup found nothing selectable, the first entry is used as the default.
        if( listDrives.getSelectedIndex() == -1 && listDrives.getModel().getSize() > 0 )
        {
          listDrives.setSelectedIndex( 0 );
        }

        first = false;
      }

      // Also covers later activations and Windows, where nothing was selected yet; an empty list
      // stays unselected.
      if( listDrives.getSelectedIndex() == -1 && listDrives.getModel().getSize() > 0 )
      {
        listDrives.setSelectedIndex( 0 );
      }

      // The selected root becomes currentPath, which is the source root for the next switchRoot
      // call.
      Object elementAt = ((SortedListModel)listDrives.getModel()).getElementAt( listDrives.getSelectedIndex() );
      if( elementAt != null )
      {
        currentPath = ((DrivesRenderPanel)elementAt).getCurrentDrive();
      }

      // calculate necessary space
      long installationBytes = 0;
      List<Pack> list = idata.selectedPacks;
      Iterator<Pack> iter = list.iterator();
      while( iter.hasNext() )
      {
        Pack pack = (Pack)iter.next();
        installationBytes += pack.nbytes;
      }
      txtInstallationSize
          .setText( parent.langpack.getString("CCPathPanel.InstallSize") + ": " + Pack.toByteUnitsString( installationBytes ) );
    }
  }

  public void panelFinish()
  {
    // Publishes the chosen path. isValidated calls this only after it has normalized the field
    // text to an absolute path.
    String choosenPath = txtSelection.getText().trim();
    idata.setInstallPath( choosenPath );
    filteredVariables.setVariable( "INSTALL_PATH", choosenPath );
    filteredVariables.setVariable( "modify.izpack.install", "false" );
    filteredVariables.setVariable( "ShowCreateDirectoryMessage", "true" );
    filteredVariables.setVariable( "IS_UPDATE", Boolean.toString( isUpdate ) );
    filteredVariables.setVariable( "REDIRECTURLDOC", "client/documentation/manual.html" );
    filteredVariables.setVariable( "REDIRECTURLGS", "client/documentation/gettingstarted.html" );
    filteredVariables.setVariable("I18N_CONFIGMAN_INFO", parent.langpack.getString("config_select.subtitle"));
    // A setup_tmp folder directly inside the chosen directory is removed recursively if it exists.
    String tmp = choosenPath + File.separator + "setup_tmp" + File.separator;
    if( new File( tmp ).exists() )
      deleteTmp( tmp );

    // Records the chosen path in the installation summary under the panel heading.
    putToSummary( parent.langpack.getString("CCPathPanel.heading"), choosenPath, 0 );
  }

  /**
   * Initializes the panel.
   * 
   * @return the panel.
   */
  @Override
  public JPanel initPanelGUI()
  {
    // We use a GridBag to arrange the elements
    localPanel.setLayout( new GridBagLayout() );

    // Check if we have GraphicsEnvironment
    if( !GraphicsEnvironment.isHeadless() )
    {
      // The available drives panel
      pnlAvailableDrives = createDrivesPanel();
      // Linux uses its own title key, because there the list shows folders rather than drives.
      String drivesPanelLabel = "CCPathPanel.drives";
      if( OsVersion.IS_LINUX )
      {
        drivesPanelLabel += ".linux";
      }
      pnlAvailableDrives.setBorder( BorderFactory.createTitledBorder( parent.langpack.getString(drivesPanelLabel) ) );
      // The drives panel takes the first row and all extra space; the selection panel below only
      // stretches horizontally.
      localPanel.add( pnlAvailableDrives, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.BOTH, GUIUtils.TITLED_INSETS_TOP, 0, 0 ) );
    }

    // The selection panel.
    pnlPathSelection = createSelectionPanel();
    pnlPathSelection.setBorder( BorderFactory.createTitledBorder( parent.langpack.getString("CCPathPanel.pathselection") ) );
    localPanel.add( pnlPathSelection, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_BOTTOM, 0, 0 ) );

    return (localPanel);
  }

  /**
   * Creates the panel that contains the controls for the path selection.
   * 
   * @return the panel.
   */
  private JPanel createSelectionPanel()
  {
    pnlSelection = new JPanel();
    pnlSelection.setLayout( new GridBagLayout() );

    // Reads INSTALL_PATH from filteredVariables, so panelActivate must already have assigned it.
    origInstallPath = filteredVariables.getVariable( "INSTALL_PATH" );
    txtSelection = new JTextField( origInstallPath );
    txtSelection.setName( "CCPathPanel_txtSelection" );
    btnSelection = new JButton( actionFileOpen );
    btnSelection.setName( "btnSelection" );
    groupSearchButtons.add( btnSelection );

    pnlSelection.add( txtSelection, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0 ) );
    pnlSelection.add( btnSelection, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0 ) );

    return pnlSelection;
  }

  /**
   * Creates the panel that shows the available drives.
   * 
   * @return the panel that shows the available drives.
   */
  private JPanel createDrivesPanel()
  {
    // Read-only field that shows the required space; panelActivate sets its text.
    txtInstallationSize = new JTextField();
    txtInstallationSize.setMargin( new Insets( 5, 10, 5, 10 ) );
    txtInstallationSize.setHorizontalAlignment( SwingConstants.TRAILING );
    txtInstallationSize.setEditable( false );
    txtInstallationSize.setFocusable( false );
    txtInstallationSize.setName( "CCPathPanel_txtInstallationSize" );
    // Copies the background of a fresh text field, so the non-editable field still looks like an
    // ordinary input field.
    txtInstallationSize.setBackground( new JTextField().getBackground() );

    listDrives.setName( "listDrives" );
    listDrives.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    listDrives.setCellRenderer( new DefaultListCellRenderer()
    {
      @Override
      public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
          boolean cellHasFocus )
      {
        // The list elements are themselves components and are returned as their own renderer. Any
        // other value gets this default renderer, unconfigured.
        if( value instanceof DrivesRenderPanel )
        {
          return (DrivesRenderPanel)value;
        }
        return this;
      }

    } );

    listDrives.addMouseListener( new MouseAdapter()
    {
      @Override
      public void mouseClicked( MouseEvent e )
      {
        // A double click opens the chooser at the root of the selected entry, not at the typed
        // path.
        if( e.getClickCount() > 1 )
        {
          DrivesRenderPanel panel = (DrivesRenderPanel)listDrives.getModel().getElementAt( listDrives.getSelectedIndex() );
          createFileChooser( panel.getCurrentDrive() );
        }
      }
    } );

    listDrives.addListSelectionListener( new ListSelectionListener()
    {
      public void valueChanged( ListSelectionEvent e )
      {
        // Updates only while the selection is still adjusting, which happens during mouse
        // interaction; keyboard changes are handled by the key listener below.
        if( e.getValueIsAdjusting() )
        {
          updateSelection();
        }
      }
    } );

    listDrives.addKeyListener( new KeyListener()
    {
      // Every key event on the list re-applies the selected root to the text field; switchRoot
      // returns early when the root has not changed.
      public void keyTyped( KeyEvent e )
      {
        updateSelection();
      }

      public void keyReleased( KeyEvent e )
      {
        updateSelection();
      }

      public void keyPressed( KeyEvent e )
      {
        updateSelection();
      }
    } );

    JScrollPane scrollDrivesList = new JScrollPane( listDrives, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER )
    {
      @Override
      public Dimension getMinimumSize()
      {
        Dimension minimumSize = super.getMinimumSize();
        // The scroll pane is at least 150 pixels tall, even when the list is empty or short.
        minimumSize.height = Math.max( minimumSize.height, 150 ); // ensure
                                                                  // nice look
                                                                  // with height
        return minimumSize;
      }

      @Override
      public Dimension getPreferredSize()
      {
        Dimension preferredSize = super.getPreferredSize();
        preferredSize.height = Math.max( preferredSize.height, 150 ); // ensure
                                                                      // nice
                                                                      // look
                                                                      // with
                                                                      // height
        return preferredSize;
      }
    };

    scrollDrivesList.setBorder( new JTextField().getBorder() );
    scrollDrivesList.getVerticalScrollBar().setUnitIncrement( 10 );

    JPanel pnlWrapper = new JPanel();
    pnlWrapper.setLayout( new GridBagLayout() );
    pnlWrapper.add( scrollDrivesList, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.BOTH, new Insets( 0, 10, 10, 10 ), 0, 0 ) );
    pnlWrapper.add( txtInstallationSize, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets( 0, 10, 10, 10 ), 0, 0 ) );

    return pnlWrapper;
  }

  private void updateSelection()
  {
    // Maps the typed path from the previous root (currentPath) onto the newly selected root and
    // remembers the new root.
    DrivesRenderPanel panel = (DrivesRenderPanel)listDrives.getModel().getElementAt( listDrives.getSelectedIndex() );
    currentPath = switchRoot( txtSelection.getText().trim(), panel.getCurrentDrive(), currentPath );
  }

  /**
   * File roots offered for the installation on the current platform
   * 
   * @return {@link List} - List with file roots, or null on an unknown platform
   */
  private List<File> getFileRoots()
  {
    List<File> rootDrives = new ArrayList<File>();

    // On Windows, every file system root except floppy drives is offered.
    if( OsVersion.IS_WINDOWS )
    {
      FileSystemView fileSystemView = FileSystemView.getFileSystemView();

      List<File> roots = Arrays.asList( File.listRoots() );
      for( File file : roots )
      {
        if( fileSystemView.isFloppyDrive( file ) )
        {
          continue;
        }
        rootDrives.add( file );
      }

      return rootDrives;
    }

    // Linux that is not macOS gets a fixed list of five entries: the filesystem root, /opt,
    // /usr/share, the user's home and the home Desktop folder.
    if( OsVersion.IS_LINUX && !OsVersion.IS_MAC )
    {
      String property = System.getProperty( "user.home" );
      String sep = String.valueOf( File.separatorChar );

      rootDrives.add( new File( sep ) );

      rootDrives.add( new File( sep + "opt" + sep ) );

      rootDrives.add( new File( sep + "usr" + sep + "share" + sep ) );

      rootDrives.add( new File( property + sep ) );

      rootDrives.add( new File( property + sep + "Desktop" + sep ) );

      return rootDrives;
    }
    // On macOS, /Applications comes first, followed by every directory under /Volumes.
    if( OsVersion.IS_MAC )
    {
      String sep = String.valueOf( File.separatorChar );
      File f = new File( sep + "Volumes" + sep );
      File[] listFiles = f.listFiles( new FileFilter()
      {
        public boolean accept( File pathname )
        {
          return pathname.isDirectory();
        }
      } );

      rootDrives.add( new File( sep + "Applications" + sep ) );

      for( File file : listFiles )
      {
        rootDrives.add( file );
      }

      return rootDrives;
    }

    // Any other platform yields null, and that is handed on to DrivesThread.
    return null;
  }

  /**
   * Validates the chosen path. 2 Cases here: - a modification (update) installation is currently in
   * progress (i.e. the tag &quot;modify.izpack.install&quot; is true in the variable set) - a new installation is
   * currently in progress (i.e.: the tag &quot;modify.izpack.install&quot; is false in the variable set)
   */
  @Override
  public boolean isValidated()
  {
    String choosenPath = txtSelection.getText().trim();
    if( choosenPath != null && choosenPath.length() > 0 )
    {
      choosenPath = (new File( choosenPath )).getAbsolutePath();
    }
    boolean ok = true;

    // An empty path is an error when the directory must exist. Otherwise the user is asked, and
    // only the answer 47 continues, with the field reset to the INSTALL_PATH variable.
    if( choosenPath.length() == 0 )
    {
      if( isMustExist() )
      {
        emitError( parent.langpack.getString("installer.error"), parent.langpack.getString("CCPathPanel.required") );
        if( GraphicsEnvironment.isHeadless() )
          txtSelection.setText( origInstallPath );
        txtSelection.requestFocus();

        return false;
      }
      else
      {
        ok = (askQuestion( parent.langpack.getString("installer.Message"),
            parent.langpack.getString("TargetPanel.emptyTargetMsg"), 37 ) == 47);
        if( !ok )
        {
          txtSelection.requestFocus();

          return false;
        }
        choosenPath = filteredVariables.getVariable( "INSTALL_PATH" );
        txtSelection.setText( choosenPath );
      }
    }

    // For a modification install, mustExist is set permanently and the directory must already hold
    // .installationinformation.
    boolean modifyinstallation = "true".equalsIgnoreCase( filteredVariables.getVariable( "modify.izpack.install" ) );
    // for a modification installation the chosen directory must contain
    // the file ".installationinformation" of an existing installation
    if( modifyinstallation )
    {
      this.mustExist = true;
      File installationinformation = new File( txtSelection.getText().trim() + File.separator
          + ".installationinformation" );
      if( !installationinformation.exists() )
      {
        emitError( parent.langpack.getString("installer.error"),
            parent.langpack.getString("CCPathPanel.required.forModificationInstallation") );
        if( GraphicsEnvironment.isHeadless() )
          txtSelection.setText( origInstallPath );
        txtSelection.requestFocus();

        return false;
      }
    }

    String typedPath = txtSelection.getText().trim();
    // A leading tilde is replaced by the user's home: with home /home/u, "~/inet" becomes
    // "/home/u/inet". This overrides the earlier absolute form of choosenPath.
    if( typedPath.startsWith( "~" ) )
    {
      String home = System.getProperty( "user.home" );
      choosenPath = home + typedPath.substring( 1 );
    }

    // The absolute form is written back to the field, so panelFinish and later steps see the
    // normalized path.
    File path = new File( choosenPath );
    path = path.getAbsoluteFile();
    choosenPath = path.toString();
    txtSelection.setText( choosenPath );
    if( isMustExist() )
    {
      /* if there is no such path */
      if( !path.exists() )
      {
        emitError( parent.langpack.getString("installer.error"), parent.langpack.getString("CCPathPanel.required") );
        if( GraphicsEnvironment.isHeadless() )
          txtSelection.setText( origInstallPath );
        txtSelection.requestFocus();
        return false;
      }
    }
    else
    {
      // For a new install, the nearest existing parent must be writable. If the target already
      // exists, the user is asked, and only answer 47 proceeds. isUpdate becomes true whenever the
      // target exists, whatever the answer.
      if( !isWriteable() )
      {
        emitError( parent.langpack.getString("installer.error"), parent.langpack.getString("TargetPanel.notwritable") );
        if( GraphicsEnvironment.isHeadless() )
          txtSelection.setText( origInstallPath );
        txtSelection.requestFocus();
        return false;
      }

      if( path.exists() )
      {
        int res = askQuestion( parent.langpack.getString("installer.Message"), parent.langpack.getString("TargetPanel.warnMsg"),
            37, 47 );
        ok = (res == 47);
        if( !ok && GraphicsEnvironment.isHeadless() )
          txtSelection.setText( origInstallPath );
        isUpdate = true;
      }
      else
      {
        isUpdate = false;
      }
    }

    // On success the variables are published before the superclass validation runs.
    if( ok )
    {
      panelFinish();

      return super.isValidated();
    }
    else
    {
      txtSelection.requestFocus();
      return false;
    }
  }

  public boolean isMustExist()
  {
    return (mustExist);
  }

  public void setMustExist( boolean b )
  {
    mustExist = b;
  }

  /**
   * Deletes given folder.
   * 
   * @param delete_dir directory
   */
  private void deleteTmp( String delete_dir )
  {
    try
    {
      // Collects subdirectories first and recurses into them after all plain files in this level
      // are deleted. Each subdirectory is then deleted once it is empty, and finally this
      // directory itself.
      Vector<String> dirs = new Vector<String>();
      File f = new File( delete_dir );
      if( !f.exists() )
        return;

      File[] list = f.listFiles();
      // listFiles returns null when the path is not a listable directory, so nothing is deleted in
      // that case.
      if( list == null )
        return;

      if( list.length == 0 )
      {
        f.delete();
      }
      else
      {
        for( int i = 0; i < list.length; i++ )
        {
          if( list[i].isFile() )
            list[i].delete();
          else
            dirs.addElement( list[i].getAbsolutePath() );
        }

        for( int j = 0; j < dirs.size(); j++ )
        {
          deleteTmp( dirs.elementAt( j ) );
          new File( dirs.elementAt( j ) ).delete();
        }
        f.delete();
      }
    }
    catch( Exception e )
    {
      // Any exception during deletion is reported through emitError with no title.
      emitError( null, e.getMessage() );
    }
  }

  /**
   * Returns true if the user has write permission to the nearest existing parent of the chosen path.
   * 
   * @return true if the chosen path is writeable, false otherwise
   */
  public boolean isWriteable()
  {
    // Walks up to the closest ancestor that exists, so a path that is not yet created can still be
    // checked; without one the path counts as not writable.
    File existParent = IoHelper.existingParent( new File( txtSelection.getText().trim() ) );
    if( existParent == null )
    {
      return false;
    }

    if( OsVersion.IS_WINDOWS )
    {
      // Under windows access rights are hard to check because of ACLs,
      // so we try to create a temporary file in this directory.
      File tmpFile = null;
      // Creating and deleting a probe file proves write access. If delete throws, the file is
      // marked for deletion when the JVM exits.
      try
      {
        tmpFile = File.createTempFile( "izWrTe", ".tmp", existParent );
      }
      catch( IOException e )
      {
        Debug.log( e.toString() );
        return false;
      }
      finally
      {
        if( tmpFile != null )
        {
          try
          {
            tmpFile.delete();
          }
          catch( Exception e )
          {
            tmpFile.deleteOnExit();
          }
        }
      }

      return true;
    }
    else
    {
      // Else, simply see if we can write in it...
      return existParent.canWrite();
    }
  }

  public static String getDefaultInstallDir()
  {
    return defaultInstallDir;
  }

  public static void setDefaultInstallDir( String string )
  {
    defaultInstallDir = string;
  }

  @Override
  public Group getTextUiGroup()
  {
    // In text mode, only the path field is offered for input.
    ListGroup g = new ListGroup();
    g.addEntry( parent.langpack.getString("CCPathPanel.pathselection"), txtSelection );
    return g;
  }

  /**
   * Puts the absolute path of the selected File into the selection field
   * 
   * @param selectedFile {@link File}
   */
  private void generatePath( File selectedFile )
  {
    String absolutePath = selectedFile.getAbsolutePath();
    txtSelection.setText( absolutePath );
  }

  /**
   * Changes the root of the File that lies in the input text field
   * 
   * @param currentTextFieldContent the current content of the text field
   * @param destinationDriveFile the newly selected root
   * @param sourceDriveFile the previously selected root
   * @return the root that is now current
   */
  private File switchRoot( String currentTextFieldContent, File destinationDriveFile, File sourceDriveFile )
  {
    // Without both roots there is nothing to map, so the field is just made absolute and that file
    // becomes the current root.
    if( destinationDriveFile == null || sourceDriveFile == null )
    {
      File file = new File( currentTextFieldContent );
      txtSelection.setText( file.getAbsolutePath() );
      return file;
    }

    // Same root: the field is left as it is.
    if( destinationDriveFile.equals( sourceDriveFile ) )
    {
      return destinationDriveFile;
    }

    // An empty field is filled with the new root itself.
    if( currentTextFieldContent.trim().length() == 0 )
    {
      txtSelection.setText( destinationDriveFile.getAbsolutePath() );
      return destinationDriveFile;
    }

    String sourceDrive = sourceDriveFile.getAbsolutePath();
    String destinationDrive = destinationDriveFile.getAbsolutePath();

    // make sure both roots end with a separator
    sourceDrive = sourceDrive.endsWith( File.separator ) ? sourceDrive : sourceDrive + File.separator;
    destinationDrive = destinationDrive.endsWith( File.separator ) ? destinationDrive : destinationDrive + File.separator;

    // escape backslashes for the regular expression used by replaceFirst
    sourceDrive = sourceDrive.replace( "\\", "\\\\" );
    destinationDrive = destinationDrive.replace( "\\", "\\\\" );

    currentTextFieldContent = currentTextFieldContent.replaceFirst( sourceDrive, destinationDrive );
    txtSelection.setText( currentTextFieldContent );
    return destinationDriveFile;
  }

  /**
   * Create the File Chooser
   * 
   * @param preselection a file that should be selected. The added file will propagate up the parent path if the target
   * does not exists.
   * @throws HeadlessException
   */
  private void createFileChooser( File preselection ) throws HeadlessException
  {
    String selectedFileName = null;
    // Walks up until it reaches an existing directory, collecting the missing tail. For example,
    // /opt/a/b with only /opt existing leaves preselection /opt and selectedFileName "a/b"
    // (separator as on the platform).
    while( !preselection.exists() && preselection.getParent() != null && preselection.getParent() != "" )
    {
      String tmp = selectedFileName != null ? File.separator + selectedFileName : "";
      selectedFileName = preselection.getName() + tmp;
      preselection = new File( preselection.getParent() );
    }
    JFileChooser fileDialog = new JFileChooser( preselection.getAbsolutePath() );
    fileDialog.setLocale( Locale.getDefault() );

    // updateUI installs the current look and feel UI, so the BasicFileChooserUI check below sees
    // the UI that is actually in use.
    fileDialog.updateUI();
    FileChooserUI fileChooserUI = fileDialog.getUI();
    if( fileChooserUI instanceof BasicFileChooserUI )
    {
      BasicFileChooserUI basicFileChooserUI = (BasicFileChooserUI)fileChooserUI;
      // With a missing tail, the full intended path is shown as the name; otherwise the APP_NAME
      // variable is suggested.
      if( selectedFileName != null )
      {
        basicFileChooserUI.setFileName( new File( preselection, selectedFileName ).getAbsolutePath() );
        basicFileChooserUI.setDirectoryName( new File( preselection, selectedFileName ).getAbsolutePath() );
      }
      else
      {
        basicFileChooserUI.setFileName( idata.getVariable( "APP_NAME" ) );
        basicFileChooserUI.setDirectoryName( idata.getVariable( "APP_NAME" ) );
      }
    }
    else
    {
      if( selectedFileName != null )
      {
        fileDialog.setSelectedFile( new File( preselection, selectedFileName ) );
      }
      else
      {
        // The APP_NAME value is appended directly to the absolute path of preselection, with no
        // separator in between.
        fileDialog.setSelectedFile( new File( preselection.getAbsolutePath() + idata.getVariable( "APP_NAME" ) ) );
      }
    }

    fileDialog.setMultiSelectionEnabled( false );
    // Only directories can be chosen, and the filter hides plain files.
    fileDialog.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
    fileDialog.setFileFilter( new javax.swing.filechooser.FileFilter()
    {
      @Override
      public String getDescription()
      {
        return parent.langpack.getString("ServletPanel.directorys_only");
      }

      @Override
      public boolean accept( File f )
      {
        return f.isDirectory();
      }

    } );

    if( fileDialog.showOpenDialog( localPanel ) == JFileChooser.APPROVE_OPTION )
    {
      File selectedFile = fileDialog.getSelectedFile();
      // If a plain file comes back anyway, its parent directory is used.
      if( selectedFile.isFile() )
      {
        selectedFile = selectedFile.getParentFile();
      }
      generatePath( selectedFile );
    }
  }

  /**
   * Loads the default installation directory from the installer resources.
   * 
   * @param parentFrame the installer frame that provides the resources
   * @param idata the installation data used for variable substitution
   */
  public static void loadDefaultInstallDir( InstallerFrame parentFrame, InstallData idata )
  {
    // Get the platform dependent default installation path, falling back
    // to the unix and the general resource
    InputStream in = null;
    BufferedReader br = null;
    String line;
    // Loads only once: if a default directory is already set, nothing is read.
    if( getDefaultInstallDir() != null )
      return;
    try
    {
      if( OsVersion.IS_WINDOWS )
      {
        try
        {
          in = parentFrame.getResource( "TargetPanel.dir.windows" );
        }
        catch( ResourceNotFoundException rnfe )
        {
          // ignore here
        }
      }
      else if( OsVersion.IS_OSX )
      {
        try
        {
          in = parentFrame.getResource( "TargetPanel.dir.macosx" );
        }
        catch( ResourceNotFoundException rnfe )
        {
          // ignore here
        }
      }
      else
      {
        // Other systems first try a resource named from os.name, with spaces turned to underscores
        // and lower case. For example, "Linux" gives TargetPanel.dir.linux; if that is missing,
        // the unix resource is tried.
        String os = System.getProperty( "os.name" );
        os = os.replace( ' ', '_' );
        os = os.toLowerCase();
        try
        {
          in = parentFrame.getResource( "TargetPanel.dir." + os );
        }
        catch( ResourceNotFoundException rnfe )
        {
          // ignore here
        }
        if( in == null )
        {
          try
          {
            in = parentFrame.getResource( "TargetPanel.dir.unix" );
          }
          catch( ResourceNotFoundException eee )
          {
          }
        }
      }

      // The generic TargetPanel.dir resource is the last fallback on every platform.
      if( in == null )
      {
        try
        {
          in = parentFrame.getResource( "TargetPanel.dir" );
        }
        catch( ResourceNotFoundException eee )
        {
        }
      }
      if( in != null )
      {
        InputStreamReader isr = new InputStreamReader( in );
        br = new BufferedReader( isr );
        // Skips blank lines and stops at the first non-blank trimmed line or at the end of the
        // stream.
        while( true )
        {
          if( (line = br.readLine()) != null )
          {
            line = line.trim();
            if( "".equals( line ) )
              continue;
          }
          break;
        }
        setDefaultInstallDir( line );
        // Installer variables in the line are replaced with their values before it is stored as
        // the default.
        VariableSubstitutor vs = new VariableSubstitutor( idata.getVariables() );
        setDefaultInstallDir( vs.substitute( getDefaultInstallDir(), null ) );
      }
    }
    catch( Exception e )
    {
      // Any failure leaves no default directory set.
      e.printStackTrace();
      setDefaultInstallDir( null );
    }
    finally
    {
      try
      {
        // Closing the reader also closes the resource stream beneath it; when no reader was
        // created, nothing is closed here.
        if( br != null )
        {
          br.close();
        }
      }
      catch( IOException ignored )
      {
      }
    }
  }
}
