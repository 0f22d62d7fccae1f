/*
 * Static helpers that read this package's DialogResources bundle, which is loaded once for the
 * default locale when the class initializes, and that show standard message dialogs. getString
 * never throws. Any failure, including a bundle that failed to load and so is null, returns the
 * key itself. formatString builds on getString and returns the unformatted text if MessageFormat
 * throws.
 */
package com.inet.report.config.datasource.swing;

import com.inet.viewer.JErrorDialog;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Basic functions for using resources from the properties file.
 */
public class Resources {
	private static final Class resourceClass = new Resources().getClass();
	private static final ResourceBundle bundle;

	static {
		ResourceBundle b;
		try {
			b = ResourceBundle.getBundle(resourceClass.getPackage().getName()+".DialogResources", Locale.getDefault(), resourceClass.getClassLoader());
		} catch (MissingResourceException me) {
			b = null;
			me.printStackTrace();
		}
		bundle = b;
	}

	public static String getString(String key) {
		String ret;
		try {
			// Catching Throwable also covers the null bundle and a missing key. In both cases the
			// key is returned, e.g. "close" shows as "close".
			ret = bundle.getString(key);
		} catch (Throwable e) {
			ret = key;
		}
		return ret;
	}

	public static String formatString(String key, Object[] args) {
		String ret = getString(key);
		try {
			// For example, the pattern "Password for {0}" with the argument "db1" gives "Password
			// for db1".
			ret = MessageFormat.format(ret, args);
		} catch (Exception e) {
		}
		return ret;
	}

	public static String formatStringArg(String key, String value) {
		return formatString(key, new Object[] { value });
	}

	public static Icon getIcon(String fileName) {
		// Looks in the images subfolder of this package and returns null, not an exception, when
		// the file is missing.
		URL url = resourceClass.getResource("images/"+fileName);
		return (url!=null)?new ImageIcon(url):null;
	}

	/**
	 * Follows the owner chain of the window ancestor to the first Frame; returns null if there is none.
	 */
	public static Frame getOwnerFrame(Component c){
		Window w = SwingUtilities.getWindowAncestor(c);
		while (w != null && !(w instanceof Frame))
			w = w.getOwner();
		if (w instanceof Frame)
			return (Frame)w;
		else
			return null;
	}

	public static void showInfo(Component c, String text){
		JOptionPane.showMessageDialog(c, getString(text),
                "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showError(Component c, Throwable t){
		t.printStackTrace();
		JErrorDialog.showError(c, t);
	}

}
