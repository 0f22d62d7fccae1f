package com.inet.viewer.exportdlg;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter
{

    /** Whether the description also shows the extensions */
    private boolean showExtensions;

    private String description;

    private String fullDescription;

    /**
     * Keys are lower-case extensions; values are unused.
     */
    private Hashtable extensions;

    /**
     * Creates a file filter for the given extension and its aliases.
     * 
     * @param extension
     *            the extension for the file filter
     * @param description
     *            the description for the selection filter
     */
    public ExtensionFileFilter(String extension, String description)
    {
        extensions = null;
        this.description = null;
        fullDescription = null;
        showExtensions = true;

        if (extension != null)
        {
            this.addExtension(extension);

            //Aliase
            if (extension.startsWith("htm"))
            {
                this.addExtension("html");
            }
            else if (extension.startsWith("csv"))
            {
                this.addExtension("txt");
                this.addExtension("tab");
                this.addExtension("asc");
            }
            else if (extension.startsWith("bmp")||extension.startsWith("gif")||extension.startsWith("jpg")||extension.startsWith("png"))
            {
                this.addExtension("zip");
            }
        }
        if (description != null)
        {
            setDescription(description);
        }
    }

    /**
     * Return true if this file should be shown in the directory pane, false if it shouldn't.
     * 
     * @param f
     *            the given file
     * @see #extensionOf
     * @see FileFilter#accept
     * @return true for directories and files with a registered extension
     */
    public boolean accept(File f)
    {
        if (f != null)
        {
            if (f.isDirectory())
            {
                return true;
            }
            String extension = extensionOf(f);
            // The lookup needs at least one extension registered; with none, extensions is null
            // and this throws NullPointerException.
            if (extension != null && extensions.get(extensionOf(f)) != null)
            {
                return true;
            }
        }
        return false;
    }

    /** Return the extension portion of the file's name. @see FileFilter#accept */
    private String extensionOf(File f)
    {

        if (f != null)
        {
            String filename = f.getName();
            int i = filename.lastIndexOf('.');
            // Names with a leading dot only, or a trailing dot, have no extension; e.g. ".bashrc"
            // and "a." both return null.
            if (i > 0 && i < filename.length() - 1)
            {
                return filename.substring(i + 1).toLowerCase();
            }
        }
        return null;
    }

    /** Add a filetype "dot" extension to filter against. @param extension the extension string to be added to the filter set */
    private void addExtension(String extension)
    {

        if (extensions == null)
        {
            extensions = new Hashtable(5);
        }
        extensions.put(extension.toLowerCase(), this);
        // Clears the cached description so it is rebuilt with the new extension.
        fullDescription = null;
    }

    /** Return the human readable description of this filter. @see #setDescription @see #isShowExtensions @see FileFilter#getDescription */
    public String getDescription()
    {
        // The text is built once and cached until an extension or description changes.
        if (fullDescription == null)
        {
            if (description == null || isShowExtensions())
            {
                // Builds e.g. "CSV (.csv, .txt, .tab, .asc)"; Hashtable key order is not insertion
                // order.
                fullDescription = description == null ? "(" : description + " (";

                // build the description from the extension list
                Enumeration extensionNames = extensions.keys();
                if (extensionNames != null)
                {
                    // nextElement throws when no extension was added; keys() itself never returns
                    // null.
                    fullDescription += "." + (String)extensionNames.nextElement();
                    while (extensionNames.hasMoreElements())
                    {
                        fullDescription += ", " + "." + (String)extensionNames.nextElement();
                    }
                }
                fullDescription += ")";
            }
            else
            {
                fullDescription = description;
            }
        }
        return fullDescription;
    }

    /** @param description the description for a filter. */
    private void setDescription(String description)
    {
        this.description = description;
        fullDescription = null;
    }

    /**
     * Determine whether to display the extension list in the description.
     * 
     * @return boolean true if extensions are listed in the description
     */
    private boolean isShowExtensions()
    {
        return showExtensions;
    }

}
