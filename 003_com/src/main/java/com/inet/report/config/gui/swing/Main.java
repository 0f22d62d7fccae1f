package com.inet.report.config.gui.swing;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * This is a small frontend for managing the different configurations of the
 * report engine.
 */
public class Main extends JFrame
{
  private static final long serialVersionUID = 1L;

  /**
   * The object holding the select state of the last selected configurations.
   */
  private static SelectionState configSelectState = SelectionState.getInstance();
  /**
   * The dialog used for choosing and editing / removing the configurations.
   */
  private ConfigurationSelectDialog configSelectDialog;

  /**
   * If the application is started directly (not via Webstart) application is
   * set to <code>true</code> and the application "keeps" the license
   * information for the config manager.
   */
  private final boolean application;

  /**
   * Create the config manager gui and show it.
   * <p>
   * Normaly this method is never called, instead the main method in this class
   * (or in {@link StartCM}) is called and will create this object.
   *
   * @param application <code>true</code> if the application is started directly
   * , <code>false</code> if it's started as webstart application.
   * <p>
   * If the application is started directly (not via Webstart) application is
   * set to <code>true</code> and the application "keeps" the license
   * information for the config manager.
   */
  public Main(boolean application)
  {
    /*
     * If we are not in application mode, there might have been additional jars
     * installed, which we now have to add to the classpath and then load a new
     * classloader, to make them effective.
     */
    if (!application)
    {
      // Rebuilding the class loader first lets the jars added to the classpath on the next lines
      // take effect for classes loaded afterwards.
      BaseUtils.reloadClassLoader();
      // The name "lala" is never used as a file; only its parent, the absolute current working
      // directory, is kept, so "lib" is resolved against the directory the program was started
      // from.
      String basepath = new File("lala").getAbsoluteFile().getParentFile().getAbsolutePath();
      BaseUtils.addClassPath(basepath + "/lib");
    }
    this.application = application;
    initFrame();
    // initFrame must run first, because it creates configSelectDialog; the table models are filled
    // before pack() so the packed size fits their content.
    configSelectDialog.updateAllTableModels(false);
    showDialog();
  } // Main(boolean)

  /**
   * Initialize this frame object and it's contained components and set this
   * frames ContentPane.
   * <p>
   * Considers the value of the <code>application</code> field for the
   * standard operation of this frame.
   */
  private void initFrame()
  {
    // getIcon returns null when the resource is missing, which would make this line throw a
    // NullPointerException; the icon file must be on the classpath.
    setIconImage(getIcon("Config_16.png").getImage());

    setTitle(Messages.getMsg("config_select.frametitle"));
    if (application)
    {
      // A directly started application only disposes this frame, so the JVM keeps running for
      // other windows; in the other mode closing the frame ends the process.
      setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
    else
    {
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
    getContentPane().setLayout(new BorderLayout());
    // This dialog is the frame's whole content and is read again in the constructor, so it must be
    // assigned before initFrame returns.
    configSelectDialog = new ConfigurationSelectDialog(this, true, application, true);
    getContentPane().add(configSelectDialog, BorderLayout.CENTER);

    // adjust tooltip settings
    ToolTipManager ttManager = ToolTipManager.sharedInstance();
    // Tooltips stay visible for 120000 ms (two minutes) instead of the short Swing default, and
    // appear or reappear after 500 ms.
    ttManager.setDismissDelay(120000);
    ttManager.setInitialDelay(500);
    ttManager.setReshowDelay(500);
  }

  /**
   * Returns the object containing the last select state of the configuration
   * editors.
   *
   * @return a {@link SelectionState} object representing the last select state
   * of the configuration editors.
   */
  public static SelectionState getConfigselectstate()
  {
    return configSelectState;
  }

  /**
   * Center a component <code>window</code> on the <code>parent</code>
   * frame.
   * <p>
   * If <code>parent</code> is <code>null</code> or not showing, the
   * <code>window</code> will be centered on the screen. The resulting location
   * is kept inside the visible screen area.
   *
   * @param parent the frame the component <code>window</code> should be
   * centered on.
   * @param window the component to be centered
   */
  public static void centerOnFrame(Window parent, Window window)
  {
    int x = 0, y = 0;
    int width = 0, height = 0;
    if (parent != null && parent.isShowing())
    {
      Point loc = parent.getLocation();
      width = parent.getWidth();
      height = parent.getHeight();

      // Window centre over parent centre: a parent at x 100 with width 800 and a window of width
      // 200 gives 100 + 400 - 100 = 400.
      x = loc.x + width / 2 - window.getWidth() / 2;
      y = loc.y + height / 2 - window.getHeight() / 2;
    }
    else
    {
      Point centerPoint = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
      x = centerPoint.x - window.getWidth() / 2;
      y = centerPoint.y - window.getHeight() / 2;
    }
    if (parent != null && parent.isShowing())
    {
      Rectangle screenSize = parent.getGraphicsConfiguration().getBounds();

      // Clamp the right and bottom edges to the parent's screen first and the left and top edges
      // after, so a window larger than the screen ends up flush with the top-left corner rather
      // than off screen.
      if (x + window.getWidth() > screenSize.width + screenSize.x)
      {
        x = screenSize.width + screenSize.x - window.getWidth();
      }
      if (y + window.getHeight() > screenSize.height + screenSize.y)
      {
        y = screenSize.height + screenSize.y - window.getHeight();
      }

      if (x < screenSize.x)
      {
        x = screenSize.x;
      }
      if (y < screenSize.y)
      {
        y = screenSize.y;
      }
    }
    else
    {
      // Without a showing parent only negative coordinates are clamped; a window wider than the
      // screen can still extend past the right or bottom edge.
      if (x < 0)
      {
        x = 0;
      }
      if (y < 0)
      {
        y = 0;
      }
    }

    window.setLocation(x, y);
  }

  /**
   * Show this frame,
   */
  private void showDialog()
  {
    pack();
    // Passing null centres this frame on the screen's centre point; pack() must come before it so
    // getWidth and getHeight are the final size.
    centerOnFrame(null, this);
    setVisible(true);
  }

  /**
   * Check whether the application is started directly
   *
   * @return <code>true</code> if the application is started directly ,
   * <code>false</code> if it's started as webstart application.
   */
  public boolean isApplication()
  {
    return application;
  }

  /**
   * Load the given image to an {@link javax.swing.ImageIcon}
   *
   * @param name the name, used in the moment for the icon to load.
   * @return An ImageIcon with the loaded image or <code>null</code> if the
   * specified resource wasn't accessible.
   */
  public static ImageIcon getIcon(String name)
  {
    // The leading slash makes the path absolute on the classpath instead of relative to this
    // class's package.
    URL url = Main.class.getResource("/" + "com/inet/report/config/icons/" + name);
    if (url != null)
    {
      return new ImageIcon(url);
    }
    return null;
  }

  /**
   * Import a DataSource from a file into a defined scope.
   *
   * @param scopeString The scope, in which the config should be imported. Only
   * User- and System-Scope are allowed for importing a config. Valid values for
   * <code>scopeString</code> are only the internalized strings <i>User</i> and
   * <i>System</i>.
   * @param filename The file containing the DataSource.
   * @param force If set to <code>true</code>, the DataSource will be imported,
   * even if another DataSource with the same name already exists.
   */
  private static void importDatasource(String scopeString, String filename, boolean force)
  {
    // A missing argument here means main found fewer than two values after the option; the usage
    // line names whichever option was given.
    if (scopeString == null || filename == null)
    {
      System.err.println("The scope as well as the datasource file you wish to import must be specified.");
      if (force)
      {
        System.err.println("Usage: java -jar crystalClear.jar -forceImportDatasource <scope> < file>");
      }
      else
      {
        System.err.println("Usage: java -jar crystalClear.jar -importDatasource <scope> < file>");
      }
      return;
    }

    // Scope names are compared ignoring case; anything other than the user or system scope maps to
    // -1, which checkWritableScope rejects.
    int scope = getScopeId(scopeString);
    if (!checkWritableScope(scope))
    {
      return;
    }

    File datasourceFile = new File(filename);

    if (!checkReadableFile(datasourceFile))
    {
      return;
    }
    // do the import
    try {
    	
	  if (force)
	  {
		DataSourceConfigurationManager.forceImportDataSourceConfigurations(scope, datasourceFile);
	  }
	  else
	  {
		DataSourceConfigurationManager.importDataSourceConfigurations(scope, datasourceFile);
	  }
    } catch (ReportException e) {
    	System.err.println("Error encountered while importing datasource:");
    	e.printStackTrace(System.err);
    }
    
  } // importDatasource(String)

  /**
   * Import a Configuration from a file into a defined scope.
   *
   * @param nameString The scope as well as the name of the new configuration
   * (<code>scopeString/configurationname</code>). Only User- and
   * System-Scope are allowed for importing a config. Valid values for
   * <code>scopeString</code> are only the internalized strings <i>User</i> and
   * <i>System</i>.
   * @param filename The file containing the configuration (as simple
   * properties).
   * @param force If set to <code>true</code>, the configuration will be always
   * imported, overwriting a previous configuration with the same name.
   */
  private static void importConfig(String nameString, String filename, boolean force)
  {
    if (force)
    {
      System.out.println("Forced import of configuration requested (will overwrite old configuration if necessary).");
    }
    else
    {
      System.out.println("Import of configuration requested.");
    }
    if (nameString == null)
    {
      System.err.println("The new configuration name must be specified in the format scope/name, e.g. User/myConfig");
      if (force)
      {
        System.err.println("Usage: java -jar crystalClear.jar -forceImportConfig <name> < file>");
      }
      else
      {
        System.err.println("Usage: java -jar crystalClear.jar -importConfig <name> < file>");
      }
      return;
    }

    if (filename == null)
    {
      System.err.println("A properties file must be specified.");
      if (force)
      {
        System.err.println("Usage: java -jar crystalClear.jar -forceImportConfig <name> < file>");
      }
      else
      {
        System.err.println("Usage: java -jar crystalClear.jar -importConfig <name> < file>");
      }
      return;
    }

    /*
     * separate the scope and the name
     */
    int indexOfSlash = nameString.indexOf('/');
    // Only the first slash separates scope and name, so a name may itself contain slashes:
    // "User/a/b" gives scope "User" and name "a/b".
    if (indexOfSlash < 0)
    {
      System.err.println("The configuration name must be in the format scope/name, e.g. User/myConfig");
      return;
    }

    String scopeString = nameString.substring(0, indexOfSlash);
    String configurationname = nameString.substring(indexOfSlash + 1);
    int scope = getScopeId(scopeString);

    if (!checkWritableScope(scope))
    {
      return;
    }

    if (configurationname.length() <= 0)
    {
      System.err.println("A name for the new configuration must be specified.");
      return;
    }

    // check if the configuration name already exists in the scope
    ConfigurationManager configurationManager = ConfigurationManager.getInstance();

    // Without force an existing name stops the import before the file is even opened, so nothing
    // is deleted or changed.
    if (configurationManager.get(scope, configurationname) != null && force == false)
    {
      System.err.println("A configuration with the name \"" + configurationname + "\" already exists in the scope \"" + ConfigurationManager.getScopeName(scope) + "\". Please specify another name,\nor use the command line argument forceImportConfig instead, to overwrite the configuration, e.g.:\njava -jar -forceImportConfig " + nameString + " " + filename);
      return;
    }

    File propertiesFile = new File(filename);
    if (!checkReadableFile(propertiesFile))
    {
      return;
    }

    // import the configuration into the selected scope
    FileInputStream fileInput = null;
    try
    {
      // The stream is opened before the old configuration is deleted, so an unreadable file fails
      // without losing the existing one.
      fileInput = new FileInputStream(propertiesFile);
      // read the file as properties before the old configuration is deleted
      FileInputStream checkInput = new FileInputStream(propertiesFile);
      try
      {
        new Properties().load(checkInput);
      } finally
      {
        checkInput.close();
      }
      if (configurationManager.get(scope, configurationname) != null && force == true)
      {
        // it's ok to delete it at this place, the InputStream is already open
        System.out.println("Deleting old configuration at " + nameString + "...");
        configurationManager.delete(scope, configurationname);
      }
      System.out.println("Importing configuration into " + nameString + "...");
      configurationManager.importFromStream(scope, configurationname, fileInput);
      // The stream is closed here and again in finally; the second close only runs its
      // error-ignoring path.
      fileInput.close();

      // check for DLL-configurations and add hint, that the GUI has to be
      // started, to convert them
      Configuration importedConfig = configurationManager.get(scope, configurationname);
      // The checker only reports DLL settings; converting them needs the GUI, hence the hint
      // printed below.
      ConfigurationImportChecker importChecker = new ConfigurationImportChecker(true, scope, configurationname, null);
      importChecker.checkForDLLs(importedConfig);

      System.out
              .print("The configuration \"" + configurationname + "\" was successfully imported into the scope \"" + ConfigurationManager.getScopeName(scope) + "\"");
      // The user scope belongs to the account running the JVM, so its user name is printed to show
      // where the configuration went.
      if (scope == ConfigurationManager.SCOPE_USER)
      {
        System.out.println(" for the user \"" + System.getProperty("user.name") + "\".");
      }
      else
      {
        System.out.println(".");
      }

      System.out
              .println("Hint: In order to convert DLL settings from your properties files to data sources, you have to start the GUI of the Configuration Manager.");
    } catch (SecurityException e)
    {
      System.err.println("A SecurityException occurred, please check your rights for the selected scope.");
      System.err.println(e.getLocalizedMessage());
    } catch (IOException e)
    {
      System.err.println("A exception occurred while reading from the specified file.");
      System.err.println(e.getLocalizedMessage());
    } catch (IllegalArgumentException e)
    {
      System.err.println("Importing failed du to the following problem:");
      System.err.println(e.getLocalizedMessage());
    } finally
    {
      if (fileInput != null)
      {
        try
        {
          fileInput.close();
        } catch (IOException exc)
        {
          // nothing
        }
      }
    }
  }

  /**
   * Check if the file is readable.
   *
   * @param file a <code>File</code> object to check
   * @return a boolean value which is <code>true</code>, if the file exists is a
   * readable normal file.
   */
  private static boolean checkReadableFile(File file)
  {
    if (!file.exists())
    {
      System.err.println("A file with the name \"" + file.getName() + "\" does not exist.");
      return false;
    }
    if (!file.isFile())
    {
      System.err.println("The specified source file \"" + file.getName() + "\" is not a file.");
      return false;
    }
    if (!file.canRead())
    {
      System.err.println("The specified source file \"" + file.getName() + "\" is not readable.");
      return false;
    }
    return true;
  }

  /**
   * Check whether the scope is writable
   *
   * @param scopeid The ID of a ConfigurationManager scope.
   * @return a boolean value which is <code>true</code>, if the scope is
   * writable.
   */
  private static boolean checkWritableScope(int scopeid)
  {
    // -1 is the value getScopeId returns for any unrecognised scope name.
    if (scopeid == -1)
    {
      System.err.println("Only the import to scope \"" + ConfigurationManager.getScopeName(ConfigurationManager.SCOPE_USER) + "\" or \"" + ConfigurationManager.getScopeName(ConfigurationManager.SCOPE_SYSTEM) + "\" is possible.");
      return false;
    }
    if (!ConfigurationManager.isWriteable(scopeid))
    {
      System.err.println("You have no writing rights to scope \"" + ConfigurationManager.getScopeName(scopeid) + "\".");
      return false;
    }
    return true;
  }

  /**
   * Check whether the scope is readable
   *
   * @param scope The ID of a ConfigurationManager scope.
   * @return a boolean value which is <code>true</code>, if the scope is
   * readable.
   */
  private static boolean checkReadableScope(int scope)
  {
    if (scope == -1)
    {
      System.err.println("Only the export from scope \"" + ConfigurationManager.getScopeName(ConfigurationManager.SCOPE_USER) + "\" or \"" + ConfigurationManager.getScopeName(ConfigurationManager.SCOPE_SYSTEM) + "\" is possible.");
      return false;
    }
    if (!ConfigurationManager.isReadable(scope))
    {
      System.err.println("You have no rights to read from scope \"" + ConfigurationManager.getScopeName(scope) + "\".");
      return false;
    }
    return true;
  }

  /**
   * Get the scope ID out of a ConfigurationManager scope name
   *
   * @param scopeString The name of the scope.
   * @return the ID of a ConfigurationManager scope.
   */
  private static int getScopeId(String scopeString)
  {
    // -1 is returned for every name other than the user or system scope, and callers treat it as
    // invalid.
    int scope = -1;

    if (scopeString.equalsIgnoreCase(ConfigurationManager.getScopeName(ConfigurationManager.SCOPE_USER)))
    {
      scope = ConfigurationManager.SCOPE_USER;
    }
    else if (scopeString.equalsIgnoreCase(ConfigurationManager.getScopeName(ConfigurationManager.SCOPE_SYSTEM)))
    {
      scope = ConfigurationManager.SCOPE_SYSTEM;
    }

    return scope;
  }

  /**
   * The ConfigurationManager frontend main
   *
   * @param args A String array with the command line arguments. If no arguments
   * are used, the GUI mode is started.
   */
  public static void main(String[] args)
  {
    // The repository protocol is registered before any argument is handled, for both the
    // command-line and the GUI path.
    BaseUtils.registerRepositoryProtocol();
    if (args.length >= 1)
    {
      // Every argument is checked against every option, so several commands can run in one call;
      // an option's own values are not skipped, so a value that matches an option name is run as a
      // command too.
      for (int i = 0; i < args.length; i++)
      {
        if (args[i].equalsIgnoreCase("-importConfig") || args[i].equalsIgnoreCase("-forceImportConfig"))
        {
          String configurationname = null;
          String filename = null;

          // An option needs two following values, i + 1 and i + 2; with fewer, both stay null and
          // the called method prints its usage.
          if (args.length >= i + (3))
          {
            configurationname = args[i + (1)];
            filename = args[i + (2)];
          }

          importConfig(configurationname, filename, (args[i].equalsIgnoreCase("-forceImportConfig")));
        }

        if (args[i].equalsIgnoreCase("-importDatasource") || args[i].equalsIgnoreCase("-forceImportDatasource"))
        {
          String scope = null;
          String filename = null;

          if (args.length >= i + (3))
          {
            scope = args[i + (1)];
            filename = args[i + (2)];
          }

          importDatasource(scope, filename, (args[i].equalsIgnoreCase("-forceImportDatasource")));
        }

        if (args[i].equalsIgnoreCase("-listConfigurations"))
        {
          listConfigurations();
        }

        if (args[i].equalsIgnoreCase("-exportConfig"))
        {
          String configurationname = null;
          String filename = null;

          if (args.length >= i + (3))
          {
            configurationname = args[i + (1)];
            filename = args[i + (2)];
          }

          try
          {
            exportConfig(configurationname, filename);
          } catch (Exception e)
          {
            // Export errors are reported by message only, so the loop goes on with the remaining
            // arguments.
            System.err.println((e).getMessage());
          }
        }
      }
    }
    else
    {
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Configuration Manager");

      try
      {
        String systemLaF = UIManager.getSystemLookAndFeelClassName();
        if (systemLaF != null)
        {
          UIManager.setLookAndFeel(systemLaF);
        }
        else
        {
          // This branch repeats the same call with the same value as the branch above.
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
      } catch (ClassNotFoundException e)
      {
        e.printStackTrace();
      } catch (InstantiationException e)
      {
        e.printStackTrace();
      } catch (IllegalAccessException e)
      {
        e.printStackTrace();
      } catch (UnsupportedLookAndFeelException e)
      {
        e.printStackTrace();
      }
      // Without arguments the GUI starts in non-application mode, which reloads the class loader
      // and exits the JVM when the frame is closed.
      new Main(false);
    }
  }

  /**
   * Export a Configuration to a file from a defined scope.
   *
   * @param nameString The scope as well as the name of the configuration to
   * export. Only User- and System-Scope are allowed for exporting a config.
   * Valid values for <code>scopeString</code> are only the internalized strings
   * <i>User</i> and <i>System</i>.
   * @param filename The file to export the configuration to.
   * @throws SecurityException if the configuration cannot be found or the scope
   * accessed
   * @throws IOException if the file cannot be found or written to
   */
  private static void exportConfig(String nameString, String filename) throws SecurityException, IOException
  {
    System.out.println("Export of configuration requested.");
    if (nameString == null || filename == null)
    {
      System.err
              .println("The configuration name (in the format scope/name, e.g. User/myConfig) and a file to export to must be specified.");
      System.err.println("Usage: java -jar crystalClear.jar -exportConfig <name> < file>");
      return;
    }

    // separate the scope and the name
    int indexOfSlash = nameString.indexOf('/');
    if (indexOfSlash < 0)
    {
      System.err.println("The configuration name must be in the format scope/name, e.g. User/myConfig");
      return;
    }

    String scopeString = nameString.substring(0, indexOfSlash);
    String configurationname = nameString.substring(indexOfSlash + 1);
    int scope = getScopeId(scopeString);

    if (!checkReadableScope(scope))
    {
      return;
    }

    if (configurationname.length() <= 0)
    {
      System.err.println("A name for the configuration must be specified.");
      return;
    }

    ConfigurationManager configurationManager = ConfigurationManager.getInstance();

    // file will be always created or overwritten!
    File propertiesFile = new File(filename);

    // export the configuration into the properties file
    try
    {
      // The file is created or truncated before the export runs, so a failed export can leave an
      // empty or partial file.
      configurationManager.exportToStream(scope, configurationname, new FileOutputStream(propertiesFile));
    } catch (SecurityException e)
    {
      throw (e);
    } catch (IOException e)
    {
      throw (e);
    }
  }

  /**
   * Print the names of all configurations in the system and the user scope to
   * the standard output.
   */
  private static void listConfigurations()
  {
    System.out.println("System Scope");
    System.out.println("------------");
    listConfigurationNames(ConfigurationManager.SCOPE_SYSTEM);
    System.out.println();
    System.out.println("User Scope");
    System.out.println("----------");
    listConfigurationNames(ConfigurationManager.SCOPE_USER);

  }

  /**
   * Print all the names in the scope to the standard output.
   *
   * @param scope a <code>int</code> value with the ID of the scope, which the
   * named are shown from.
   */
  private static void listConfigurationNames(int scope)
  {
    ConfigurationManager manager = ConfigurationManager.getInstance();
    // The names are printed in the order getAll returns them.
    for (Configuration conf : manager.getAll(scope))
    {
      System.out.println(conf.getName());
    }
  }
}

// close class Main
