package com.inet.report.config.gui.swing;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.i18n.Localizer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * This class realizes the main window of the swing based ConfigurationManager application.
 */
@SuppressWarnings("nls")
public class Main extends JFrame
{

  /**
   * Shared by every window through getConfigselectstate(); created once when the class loads,
   * before any Main exists.
   */
  private static ConfigSelectState configselectstate  = ConfigSelectState.getInstance();
  private ConfigurationSelectDialog selectDialog;
  private final boolean             application;

  /**
   * Erzeugt eine neue Instanz von Mainwindow
   *
   * @param application true, wenn es als application run soll. False bei einem Applet
   */
  public Main(boolean application)
  {
    // The applet path calls the BaseUtils setup here, and it must run before initFrame() and the
    // select dialog load anything from lib.
    if(!application)
    {
      BaseUtils.l();
      // The name "lala" is never opened; it only turns the working directory into an absolute path
      // via its parent, so lib is taken relative to where the process was started.
      String home = new File("lala").getAbsoluteFile().getParentFile().getAbsolutePath();
      BaseUtils.j(home + "/lib");
    }
    this.application = application;
    initFrame();
    showSelectDialog(true);
    // Frame zusammen setzen, zentrieren und anzeigen
    showFrame();
  }

  private void initFrame()
  {
    setIconImage(getIcon("Config_16.png").getImage());
    setTitle(Localizer.translate("config_select.frametitle"));
    // An embedded application only disposes its own frame; the standalone path (application ==
    // false, as started by main) ends the JVM on close.
    if(application)
    {
      setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
    else
    {
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
    getContentPane().setLayout(new BorderLayout());
    ToolTipManager man = ToolTipManager.sharedInstance();
    // Tooltips stay up for 120 s (120 * 1000 ms) so longer help texts can be read; this changes
    // the shared ToolTipManager for the whole JVM.
    man.setDismissDelay(120 * 1000);
    man.setInitialDelay(500);
    man.setReshowDelay(500);
  }

  /**
   * Gibt die selectstate Instanz zurueck
   *
   * @return state.
   */
  public static ConfigSelectState getConfigselectstate()
  {
    return configselectstate;
  }

  // centert den Frame
  /**
   * Utility-Function that centeres the window (the 2nd parameter) over the first parameter <em>parentWindow</em>. 
   * 
   * @param parentWindow the window over which the <em>centeredWindow</em> will be centered. This will normaly be an 
   *        existing window holding the focus.
   * @param centeredWindow the window to center.
   */
  public static void centerOnFrame(Window parentWindow, Window centeredWindow)
  {
    // Without a shown parent, width and height stay 0 and the window is centered on the screen's
    // center point instead.
    int left = 0, top = 0, width = 0, height = 0;

    // check if the window is shown (-> it will have a size), otherwise.
    // center on the screen center point
    if(parentWindow != null && parentWindow.isShowing())
    {
      Point loc = parentWindow.getLocation();
      width = parentWindow.getWidth();
      height = parentWindow.getHeight();
      // Example: parent at x=100 with width 800 and a child of width 200 gives left = 100 + 400 -
      // 100 = 400.
      left = (int)loc.getX() + width / 2 - centeredWindow.getWidth() / 2;
      top = (int)loc.getY() + height / 2 - centeredWindow.getHeight() / 2;
    }
    else
    {
      // get the screen center point
      Point screen =
          GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
      width = 0;
      height = 0;
      left = screen.x - centeredWindow.getWidth() / 2;
      top = screen.y - centeredWindow.getHeight() / 2;
    }

    // check the screen bounderies
    if(parentWindow != null && parentWindow.isShowing())
    {
      // Clamping uses the bounds of the parent's own screen, so on multi-monitor setups the window
      // stays on that monitor.
      Rectangle bounds =
          parentWindow.getGraphicsConfiguration().getBounds();

      // check right screen boundery
      if(left + centeredWindow.getWidth() > bounds.width + bounds.x)
      {
        left = bounds.width + bounds.x - centeredWindow.getWidth();
      }

      // check bottom screen boundery
      if(top + centeredWindow.getHeight() > bounds.height + bounds.y)
      {
        top = bounds.height + bounds.y - centeredWindow.getHeight();
      }

      // The left and top checks come after the right and bottom ones, so a window larger than the
      // screen ends up aligned to its top-left corner.
      if(left < bounds.x)
      {
        left = bounds.x;
      }

      if(top < bounds.y)
      {
        top = bounds.y;
      }
    }
    else
    {
      // Without a parent, only negative coordinates are clamped; the primary screen origin is
      // assumed to be 0,0.
      if(left < 0)
      {
        left = 0;
      }

      if(top < 0)
      {
        top = 0;
      }
    }

    centeredWindow.setLocation(left, top);
  }

  /**
   * Zeigt den Auswahl Dialog an.
   *
   * @param reload true, dann wird der ConfigurationDialog neu geladen
   */
  protected void showSelectDialog(boolean reload)
  {
    // The wait cursor covers building or reloading the table models. It is not reset in a finally
    // block, so if an exception is thrown here the wait cursor stays.
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    // The dialog is created once and added to the frame; later calls only refresh it, and only
    // when reload is true.
    if(selectDialog == null)
    {
      selectDialog = new ConfigurationSelectDialog(this, true);
      getContentPane().add(selectDialog, BorderLayout.CENTER);
    }
    else if(reload == true)
    {
      selectDialog.updateAllTableModels(false);
    }
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Opens up the editor dialog for the given configuration.
   *
   * @param conf the configuration to be edited in the new dialog.
   * @param autoDetectDLLDatasources flag to indicate whether the newly created configuration shall be auto updated by it's values from DLL files,
   *        so that they are converted into the new datasources
   */
  protected void openConfigurationDialog(final Configuration conf, boolean autoDetectDLLDatasources)
  {
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    // The dialog is built inside the constructor call, so the wait cursor covers its whole setup.
    new ConfigurationDialog(this, conf, autoDetectDLLDatasources);
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  private void showFrame()
  {
    // Frame erst anzeigen, wenn alles aufgebaut ist. Zeigt sonst Leerraeume an
    pack();
    // This must follow pack(), because centering uses the window size and an unpacked frame would
    // be 0x0.
    centerOnFrame(null, this);
    setVisible(true);
  }

  /**
   * Gibt zurueck, ob es als application laeuft
   *
   * @return true bei Application, false bei Applet
   */
  public boolean isApplication()
  {
    return application;
  }

  /**
   * Gibt ein Icon zurueck
   *
   * @param inetClass Dateiname des Icons
   * @return ImageIcon
   */
  public static ImageIcon getIcon(String inetClass)
  {
    // Returns null if the icon resource is missing; initFrame calls getImage() on the result
    // without a check.
    URL url = Main.class.getResource("/com/inet/report/config/icons/" + inetClass);
    if(url != null)
    {
      return new ImageIcon(url);
    }
    return null;
  }

  /**
   * Command-line import of a data source file. Failures are only printed to stderr, and nothing is
   * returned or thrown.
   */
  private static void importDatasource(String scopeString, String filePath, boolean overwrite)
  {
    if(scopeString != null && filePath != null)
    {
      // convert scope string to int and check the scope write permissions
      int scope = scopeIdOf(scopeString);
      if(!checkWriteScope(scope))
      {
        return;
      }

      File newDsfFile = new File(filePath);
      if(!checkSourceFile(newDsfFile))
      {
        return;
      }

      try
      {
        if(overwrite)
        {
          // overwrite selects the force variant for configurations that already exist.
          DataSourceConfigurationManager.forceImportDataSourceConfigurations(scope, newDsfFile);
        }
        else
        {
          DataSourceConfigurationManager.importDataSourceConfigurations(scope, newDsfFile);
        }
      }
      catch(ReportException e)
      {
        System.err.println("Error encountered while importing datasource:");
        e.printStackTrace(System.err);
      }
    }
    else
    {
      System.err.println("The scope as well as the datasource file you wish to import must be specified.");
      if(overwrite)
      {
        System.err.println("Usage: java -jar crystalClear.jar -forceImportDatasource <scope> < file>");
      }
      else
      {
        System.err.println("Usage: java -jar crystalClear.jar -importDatasource <scope> < file>");
      }
    }
  }

  /**
   * Expects a name of the form scope/name. Only the first '/' splits it, so "User/a/b" gives the
   * name "a/b".
   */
  private static void importConfiguration(String newConfigurationFullName, String filePath, boolean overwrite)
  {
    // extract scope name and the configuration name
    String scopeName = null;
    String newConfigurationName = null;
    int scope = -1;

    if(overwrite)
    {
      System.out.println("Forced import of configuration requested (will overwrite old configuration if necessary).");
    }
    else
    {
      System.out.println("Import of configuration requested.");
    }

    if(newConfigurationFullName == null)
    {
      System.err.println("The new configuration name must be specified in the format scope/name, e.g. User/myConfig");
      if(overwrite)
      {
        System.err.println("Usage: java -jar crystalClear.jar -forceImportConfig <name> < file>");
      }
      else
      {
        System.err.println("Usage: java -jar crystalClear.jar -importConfig <name> < file>");
      }
      return;
    }
    if(filePath == null)
    {
      System.err.println("A properties file must be specified.");
      if(overwrite)
      {
        System.err.println("Usage: java -jar crystalClear.jar -forceImportConfig <name> < file>");
      }
      else
      {
        System.err.println("Usage: java -jar crystalClear.jar -importConfig <name> < file>");
      }
      return;
    }

    int indexOfSlash = newConfigurationFullName.indexOf('/');
    if(indexOfSlash >= 0)
    {
      scopeName = newConfigurationFullName.substring(0, indexOfSlash);
      newConfigurationName = newConfigurationFullName.substring(indexOfSlash + 1);

      // convert scope name to int value
      scope = scopeIdOf(scopeName);

      // check the write access to the scope directories
      if(!checkWriteScope(scope))
      {
        return;
      }
      if(newConfigurationName.length() > 0)
      {
        ConfigurationManager cm = ConfigurationManager.getInstance();

        // create the file and if exists, check the overwrite parameter and the scope
        if(cm.get(scope, newConfigurationName) == null || overwrite)
        {
          // now as everything is checked, we can import. first check the file
          File newIniFile = new File(filePath);
          // The source file is checked before anything is deleted, so a bad path leaves the old
          // configuration in place.
          if(!checkSourceFile(newIniFile))
          {
            return;
          }
          FileInputStream propsIn = null;
          try
          {
            propsIn = new FileInputStream(newIniFile);

            // read the file as properties before anything is deleted
            FileInputStream checkIn = new FileInputStream(newIniFile);
            try
            {
              new Properties().load(checkIn);
            }
            finally
            {
              checkIn.close();
            }

            // create the configuration in the selected scope and with the provided name
            if(cm.get(scope, newConfigurationName) != null && overwrite)
            {
              System.out.println("Deleting old configuration at " + newConfigurationFullName + "...");
              // The old configuration is deleted before the import, after the file has been read
              // as properties above.
              cm.delete(scope, newConfigurationName);
            }
            System.out.println("Importing configuration into " + newConfigurationFullName + "...");

            // import the properties into the new configuration
            cm.importFromStream(scope, newConfigurationName, propsIn);
            // Closed early so the file is released before the DLL check; the close in the finally
            // block is then a harmless second close.
            propsIn.close();

            // check the imported configuration for DLL settings
            // NO DLL DATASOURCE GENERATION IN THIS STEP! JUST SAVE THE PROPERTIES AS THEY ARE!
            Configuration conf = cm.get(scope, newConfigurationName);
            // Here the check is only run on the imported configuration; per the comment above, no
            // DLL data source generation happens in this step.
            new ConfigurationImportChecker(true, scope, newConfigurationName, null).checkForDLLs(conf);

            System.out.print("The configuration \"" + newConfigurationName + "\" was successfully imported into the scope \"" + ConfigurationManager.getScopeName(scope)
                + "\"");
            // scope 2 is the user scope
            if(scope == 2)
            {
              System.out.println(" for the user \"" + System.getProperty("user.name") + "\".");
            }
            else
            {
              System.out.println(".");
            }

            System.out.println("Hint: In order to convert DLL settings from your properties files to data sources, you have to start the GUI of the " + "Configuration Manager.");
          }
          catch(SecurityException se)
          {
            System.err.println("A SecurityException occurred, please check your rights for the selected scope.");
            System.err.println(se.getLocalizedMessage());
          }
          catch(IOException ioe)
          {
            System.err.println("A exception occurred while reading from the specified file.");
            System.err.println(ioe.getLocalizedMessage());
          }
          catch(IllegalArgumentException iae)
          {
            System.err.println("Importing failed du to the following problem:");
            System.err.println(iae.getLocalizedMessage());
          }
          finally
          {
            if(propsIn != null)
            {
              try
              {
                propsIn.close();
              }
              catch(IOException ioe)
              {
                // do nothing, this is okay
              }
            }
          }
        }
        else
        {
          System.err.println("A configuration with the name \"" + newConfigurationName + "\" already exists in the scope \""
              + ConfigurationManager.getScopeName(scope) + "\". Please specify another name,\n"
              + "or use the command line argument forceImportConfig instead, to overwrite the configuration, e.g.:\n" + "java -jar -forceImportConfig "
              + newConfigurationFullName + " " + filePath);
        }
      }
      else
      {
        System.err.println("A name for the new configuration must be specified.");
      }
    }
    else
    {
      System.err.println("The configuration name must be in the format scope/name, e.g. User/myConfig");
    }
  }

  /**
   * Each failed check prints its own reason; true is returned only for an existing, readable,
   * regular file.
   */
  private static boolean checkSourceFile(File file)
  {
    if(!file.exists())
    {
      System.err.println("A file with the name \"" + file.getName() + "\" does not exist.");
      return false;
    }
    if(!file.isFile())
    {
      System.err.println("The specified source file \"" + file.getName() + "\" is not a file.");
      return false;
    }
    if(!file.canRead())
    {
      System.err.println("The specified source file \"" + file.getName() + "\" is not readable.");
      return false;
    }
    // the file has passed all checks
    return true;
  }

  /**
   * -1 is what scopeIdOf returns for an unknown scope name, so only scopes 2 and 1 can pass.
   */
  private static boolean checkWriteScope(int scope)
  {
    if(scope == -1)
    {
      System.err.println("Only the import to scope \"" + ConfigurationManager.getScopeName(2) + "\" or \""
          + ConfigurationManager.getScopeName(1) + "\" is possible.");
      return false;
    }
    if(!ConfigurationManager.isWriteable(scope))
    {
      System.err.println("You have no writing rights to scope \"" + ConfigurationManager.getScopeName(scope) + "\".");
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * The comparison ignores case, so "user" matches the name of scope 2; any other text gives -1.
   */
  private static int scopeIdOf(String scopeString)
  {
    int scope = -1;
    if(scopeString.equalsIgnoreCase(ConfigurationManager.getScopeName(2)))
    {
      scope = 2;
    }
    else if(scopeString.equalsIgnoreCase(ConfigurationManager.getScopeName(1)))
    {
      scope = 1;
    }
    return scope;
  }

  /**
   * Hauptprogramm
   *
   * @param args Argumente
   */
  public static void main(String[] args)
  {
    // Any argument at all turns on command-line mode, and the GUI is then never opened, even when
    // no option is recognized.
    if(args.length >= 1)
    {
      // The loop does not skip the arguments an option consumed, so several imports can run in one
      // call; an argument that equals an option name is itself treated as an option.
      for(int i = 0; i < args.length; i++)
      {
        if(args[i].equals("-importConfig") || args[i].equals("-forceImportConfig"))
        {
          String newConfigurationFullName = null;
          String filePath = null;
          // An option needs two arguments after it. If they are missing, nulls are passed and the
          // import method prints its usage text.
          if(args.length >= i + 3)
          {
            newConfigurationFullName = args[i + 1];
            filePath = args[i + 2];
          }
          importConfiguration(newConfigurationFullName, filePath, args[i].equals("-forceImportConfig"));
        }
        if(args[i].equals("-importDatasource") || args[i].equals("-forceImportDatasource"))
        {
          String scope = null;
          String filePath = null;
          if(args.length >= i + 3)
          {
            scope = args[i + 1];
            filePath = args[i + 2];
          }
          importDatasource(scope, filePath, args[i].equals("-forceImportDatasource"));
        }
      }
    }
    else
    {
      // auf Mac Os X
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Configuration Manager");

      try
      {
        String sClassName = UIManager.getSystemLookAndFeelClassName();
        if(sClassName != null)
        {
          UIManager.setLookAndFeel(sClassName);
        }
        else
        {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
      }
      catch(ClassNotFoundException ex)
      {
        ex.printStackTrace();
      }
      catch(InstantiationException ex)
      {
        ex.printStackTrace();
      }
      catch(IllegalAccessException ex)
      {
        ex.printStackTrace();
      }
      catch(UnsupportedLookAndFeelException ex)
      {
        ex.printStackTrace();
      }

      new Main(false);
    }
  }
}
