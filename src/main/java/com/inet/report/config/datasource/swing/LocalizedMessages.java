package com.inet.report.config.datasource.swing;

import com.inet.viewer.JErrorDialog;

import java.awt.Component;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * This class makes it easier to handle localized error dialogs and resources.<br>
 * The <code>showError(...)</code> and <code>showMessage(...)</code> methodes show dialogs.<br>
 * Translation is done via a ResourceBundle named <code>DialogResources.properties</code> in the package
 * <code>com.inet.report.config.datasource.swing</code>.
 */
public class LocalizedMessages {

  /**
   * Keyed by language code only. Locales that differ only in country share one instance, and the
   * bundle of the first locale requested for that language is kept.
   */
  private final static Map<String, LocalizedMessages> instances = new HashMap<>();

  private final ResourceBundle bundle;

  /**
   * Private for singleton handling.
   */
  private LocalizedMessages(Locale locale) {
    ResourceBundle bundle;
    try {
      bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".DialogResources", locale, getClass().getClassLoader());
    } catch (MissingResourceException e) {
      // A missing bundle leaves the field null. getMsg still works and then returns every key
      // unchanged.
      bundle = null;
      e.printStackTrace();
    }
    this.bundle = bundle;
  }

  /**
   * Get the singleton for a specific locale.<br>
   * Note: Instances are cached per language of the locale.
   * 
   * @param locale The locale.
   * @return The singleton for the locale.
   */
  public static LocalizedMessages getInstance(Locale locale) {
    if (instances.get(locale.getLanguage()) == null) {
      instances.put(locale.getLanguage(), new LocalizedMessages(locale));
    }
    return instances.get(locale.getLanguage());
  }

  /**
   * Get a message from the bundle.<br>
   * If a key is not found, the key itself is returned.
   * 
   * @param key The key.
   * @return The value.
   */
  public String getMsg(String key) {
    String msg;
    try {
      // Catching Throwable covers both a missing key and a null bundle. Either way the key itself
      // is returned.
      msg = bundle.getString(key);
    } catch (Throwable t) {
      msg = key;
    }
    return msg;
  }

  /**
   * Get a message from the bundle and replace the parameters.
   * 
   * @param key The key.
   * @param parms The parameters
   * @return The formated message.
   * @see MessageFormat#format(String, Object[])
   */
  public String getMsg(String key, Object[] parms) {
    String msg = getMsg(key);
    try {
      // MessageFormat rules apply to the message text, so a literal apostrophe must be doubled in
      // the bundle. Example: "File {0}" with {"a.jar"} gives "File a.jar". If formatting throws,
      // the unformatted message is returned.
      msg = MessageFormat.format(msg, parms);
    } catch (Exception e) {
      // can be ignored;
    }
    return msg;
  }

  /**
   * Get a message from the bundle and replace one parameter.
   * 
   * @param key The key.
   * @param parm The parameter.
   * @return The formated message.
   * @see MessageFormat#format(String, Object[])
   */
  public String getMsgWithArg(String key, String parm) {
    return getMsg(key, new Object[] {parm});
  }

  /**
   * Search an icon in the resources.
   * 
   * @param icon The name of the icon file.
   * @return The icon or <code>null</code>, if not found.
   */
  public Icon getIcon(String icon) {
    // The path is relative to this class's package, so icons sit in an images folder beside the
    // class.
    URL file = getClass().getResource("images/" + icon);
    return file != null ? new ImageIcon(file) : null;
  }

  /**
   * Show a message dialog.
   * 
   * @param owner the owner for the dialog.
   * @param key The key for the message.
   */
  public void showMessage(Component owner, String key) {
    // The title is fixed and not localized. The key goes through getMsg, so a text that is not a
    // key is shown exactly as passed.
    JOptionPane.showMessageDialog(owner, getMsg(key), "Information", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Show an error dialog.
   * 
   * @param owner The owner for the dialog.
   * @param error The error.
   */
  public void showError(Component owner, Throwable error) {
    // The trace is printed before the dialog opens, so it is logged even while the dialog blocks.
    error.printStackTrace();
    JErrorDialog.showError(owner, error);
  }

}
