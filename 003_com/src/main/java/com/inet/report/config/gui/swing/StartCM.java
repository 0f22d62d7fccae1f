package com.inet.report.config.gui.swing;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

/**
 * This is a small frontend for managing the different configurations of the
 * report engine.
 */
public final class StartCM
{

  /**
   * The minimum required Java version.
   */
  static final double REQUIRED_VERSION = 1.5;

  /**
   * The ConfigurationManager frontend main
   *
   * @param args A String array with the command line arguments. If no arguments
   * are used, the GUI mode is started.
   * @throws java.lang.Throwable unspecified exceptions are throwed directly up
   * to the VM.
   */
  public static void main(String[] args) throws Throwable
  {
    // This property sets the name shown in the application menu on macOS and must be set before
    // any AWT class is used.
    System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Configuration Manager");

    try
    {
      // JavaVersion-Check!
      String jvmVersion = System.getProperty("java.version", "0.0");
      String jvmVendor = System.getProperty("java.vendor");
      double currentVersion;
      try
      {
        // cut the version number after the second dot: "n.n"
        int index = jvmVersion.indexOf('.', jvmVersion.indexOf('.') + 1);
        if (index < 0)
        {
          index = jvmVersion.length();
        }
        currentVersion = Double.parseDouble(jvmVersion.substring(0, index));
      } catch (Exception ex)
      {
        // A version string that cannot be parsed counts as 0.0 and so fails the minimum-version
        // check.
        currentVersion = 0.0;
      }
      if (currentVersion < REQUIRED_VERSION)
      {
        try
        {
          JOptionPane.showMessageDialog(null, "You are using " + jvmVendor + " Java " + jvmVersion + ".\n" + "The Acme Configuration Manager requires at least Java " + REQUIRED_VERSION + ".", "Error: Java 1.5 required", JOptionPane.ERROR_MESSAGE);
          System.exit(1);
        } catch (Throwable ex)
        {
          System.out.println("You are using " + jvmVendor + " Java " + jvmVersion + ".\n" + "The Acme Configuration Manager requires at least Java " + REQUIRED_VERSION + ".");
          ex.printStackTrace();
          System.exit(1);
        }
      }
      for (int i = 0; i < args.length; i++)
      {
        // Arguments cannot carry blanks through some launchers, so each "^~" is turned back into a
        // single space before parsing.
        args[i] = args[i].replace("^~", " "); // "^~" stands for a blank
      }
      invokeMain(args);
    } catch (Throwable e)
    {
      e.printStackTrace();
      JOptionPane.showMessageDialog(null, e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
  }

  /**
   * Invoke the main method of {@link Main} with the given <code>args</code>.
   *
   * @param args the command line arguments of this application.
   * @throws IllegalAccessException declared for callers
   * @throws InvocationTargetException declared for callers
   * @throws Throwable any exception thrown by {@link Main#main(String[])}
   */
  private static void invokeMain(String[] args) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, Throwable, ClassNotFoundException
  {
    Main.main(args);
  }
}

// close class StartCM
