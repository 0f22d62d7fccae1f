package com.inet.report.config.gui.swing;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

/**
 * This class starts the dialog of the Configuration Manager.
 */
@SuppressWarnings("nls")
public final class StartCM
{
  /**
   * Starts the Java GUI of the Configuration Manager.
   * 
   * @param args parameters submitted by the command line.
   * @throws Throwable if the access to the GUI methods failed.
   */
  public static void main(String[] args) throws Throwable
  {
    // Sets the application name for the macOS menu; it must be set before any AWT class is loaded
    // to have an effect.
    System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Configuration Manager");
    try
    {
      String version = System.getProperty("java.version", "0.0");
      String vendor = System.getProperty("java.vendor");
      double minVersion = 1.5;
      double actVersion = 0;
      try
      {
        // Takes the text up to the second dot. Example: "1.6.0_20" gives 1.6, and "11" has no
        // second dot so the whole string gives 11.0.
        int idx = version.indexOf('.', version.indexOf('.') + 1);
        if(idx < 0)
        {
          idx = version.length();
        }
        actVersion = Double.parseDouble(version.substring(0, idx));
      }
      catch(Exception e)
      {
        actVersion = 0;
      }
      if(actVersion < minVersion)
      {
        try
        {
          JOptionPane.showMessageDialog(null,
                                        "You are using " + vendor + " Java " + version + ".\n"
                                            + "The i-net Configuration Manager requires at least Java " + minVersion + ".",
                                        "Error: Java 1.5 required", JOptionPane.ERROR_MESSAGE);
          System.exit(1);
        }
        catch(Throwable er)
        {
          System.out.println("You are using " + vendor + " Java " + version + ".\n" + "The i-net Configuration Manager requires at least Java " + minVersion + ".");
          er.printStackTrace();
          System.exit(1);
        }
      }
      // replace all command line args '^~' with the blank. This will allow usage of blanks in the command line.
      for(int i = 0; i < args.length; i++)
      {
        args[i] = args[i].replace("^~", " ");
      }
      launchMain(args);
    }
    catch(Throwable er)
    {
      JOptionPane.showMessageDialog(null, er.toString(), "Error", JOptionPane.ERROR_MESSAGE);
      er.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * Starts the main window with the given command line parameters.
   *
   * @param args the parameters submitted by the command line.
   * @throws IllegalAccessException if the method could not be accessed.
   * @throws InvocationTargetException if the method invocation failed.
   * @throws NoSuchMethodException if the "main" method does not exists
   * @throws Throwable If a problem occurs while starting the main method.
   * @throws ClassNotFoundException If a needed class cannot be found.
   */
  private static void launchMain(String[] args) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, Throwable, ClassNotFoundException
  {
    Main.main(args);
  }
}
