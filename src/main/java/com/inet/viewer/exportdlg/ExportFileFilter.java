package com.inet.viewer.exportdlg;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and files whose extension belongs to the given
 * export format.
 */
public class ExportFileFilter extends FileFilter {

	private Hashtable extensions = null;
	private String description = null;
	private String cachedDescription = null;
	private boolean listExtensions = true;

	/**
	 * Creates a file filter that accepts files with the given extension and
	 * related extensions of the same export format.
	 */
	public ExportFileFilter(String extension, String description) {
		if (extension != null) {
			addExtension(extension);
			// Related extensions: "htm" adds "html"; "csv" adds "txt", "tab" and "asc"; and the
			// image formats also accept "zip".
			if (extension.startsWith("htm")) {
		          addExtension("html");
		    } else 
		    if (extension.startsWith("csv")) {
		        addExtension("txt");
		        addExtension("tab");
		        addExtension("asc");
		    } else 
		    if (extension.startsWith("bmp") || 
		    	extension.startsWith("gif") ||
		    	extension.startsWith("jpg") ||
		    	extension.startsWith("png")) {
		         addExtension("zip");
		    }
		} 
		if (description!=null)
			setDescription(description);
	}

	/**
	 * Return true if this file should be shown in the directory pane, false if
	 * it shouldn't.
	 * 
	 * @see #getExtension
	 * @see FileFilter#accept
	 */
	public boolean accept(File f) {
		if (f != null) {
			if (f.isDirectory()) {
				return true;
			}
			// Matching ignores case, since both stored and file extensions are lower-cased.
			if (getExtension(f)!=null && extensions.get(getExtension(f)) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return the lower case extension portion of the file's name.
	 * 
	 * @see FileFilter#accept
	 */

	private String getExtension(File f) {
		if (f != null) {
			String filename = f.getName();
			int i = filename.lastIndexOf('.');
			// A dot at index 0 or at the end gives no extension. "report.PDF" yields "pdf", while
			// ".csv" and "report." yield null.
			if (i > 0 && i < filename.length() - 1) {
				return filename.substring(i + 1).toLowerCase();
			}
		}
		return null;
	}

	/**
	 * Adds a file type extension (without the leading ".") to filter against.
	 */
	private void addExtension(String extension) {
		if (extensions == null) {
			extensions = new Hashtable(5);
		}
		// Only the key matters; the value is just a marker.
		extensions.put(extension.toLowerCase(), this);
		// Forces getDescription to rebuild the text with the new extension.
		cachedDescription = null;
	}

	/**
	 * Returns the human readable description of this filter. For example:
	 * "JPEG and GIF Image Files (.jpg, .gif)"
	 * 
	 * @see #setDescription
	 * @see #isListExtensions
	 * @see FileFilter#getDescription
	 */
	public String getDescription() {
		if (cachedDescription == null) {
			// listExtensions is never changed from true, so the extension list is always appended.
			if (description != null && !isListExtensions()) {
				cachedDescription = description;
			} else {
				// The listed extensions follow Hashtable key order, not the order they were added.
				// "CSV" becomes, for example, "CSV (.csv, .txt, .tab, .asc)" in some order.
				cachedDescription = description == null ? "("
						: description + " (";
				// build the description from the extension list
				Enumeration extensionsEnum = extensions.keys();
				if (extensionsEnum != null) {
					cachedDescription += ("." + (String) extensionsEnum
							.nextElement());
					while (extensionsEnum.hasMoreElements()) {
						cachedDescription += (", " + "."
								+ (String) extensionsEnum.nextElement());
					}
				}
				cachedDescription += ")";
			}
		}

		return cachedDescription;

	}

	/**
	 * Sets the human readable description of this filter.
	 * 
	 * @see #getDescription
	 */
	private void setDescription(String description) {
		this.description = description;
		cachedDescription = null;
	}

	/**
	 * Returns whether the extension list (..) should show up in the human
	 * readable description.
	 * 
	 * Only relevant if a description was provided in the constructor.
	 * 
	 * @see #getDescription
	 */
	private boolean isListExtensions() {
		return listExtensions;
	}

}
