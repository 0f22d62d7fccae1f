package com.inet.viewer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This filter can be used in JFileChooser's <code>setFileFilter(FileFilter)</code>
 * method. It filters files by one or more extensions.
 */
public class FileExtensionFilter extends FileFilter implements java.io.FileFilter {

    /**
     * Implements both the Swing and the java.io FileFilter, so one instance serves JFileChooser
     * and File.listFiles alike.
     */
    private String[] extensions;
    private String description;

    /** @param extension     the file extension, e.g. ".txt" */
    public FileExtensionFilter(String extension, String description) {
        this(new String[] { extension }, description);
    }

    /** @param extensions   a list of file extensions, e.g. ".txt", ".bak" */
    public FileExtensionFilter(String[] extensions, String description) {
        this.description = description;
        // Extensions are stored in lower case; withExtension and accept lower-case the path or
        // name before endsWith, so matching ignores case.
        this.extensions = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            this.extensions[i] = extensions[i].toLowerCase();
        }
    }

    /**
     * Gets a version of the specified file, with an appropriate extension.
     * If the file name does not end with one of the extensions, the first
     * extension is added; otherwise the file itself is returned.
     */
    public File withExtension(File file) {
        // At least one extension is required: with an empty array, no match is found and
        // extensions[0] below throws ArrayIndexOutOfBoundsException.
        String absPath = file.getAbsolutePath();
        String absPathLow = absPath.toLowerCase();
        for (int i = 0; i < extensions.length; i++) {
            if (absPathLow.endsWith(extensions[i])) {
                return file;
            }
        }
        // no extension matched, return with first extension added
        String ext = extensions[0];
        // An extension given without a dot, e.g. "txt", still yields "report.txt" rather than
        // "reporttxt".
        if (!ext.startsWith(".")) {
            absPath += '.';
        }
        return new File(absPath + ext);
    }

    /**
     * Gets an existing version of the specified file. If the original file exists
     * it is returned itself, else the first existing file with one of the
     * extensions appended; if none exists, the original file is returned.
     */
    public File findExistingFile(File file) {
        if (file.exists()) {
            return file;
        }
        String absPath = file.getAbsolutePath();
        // Candidates are tried in array order; the first that exists wins.
        for (int i = 0; i < extensions.length; i++) {
            String path = absPath;
            if (!extensions[i].startsWith(".")) {
                path += '.';
            }
            path += extensions[i];
            File newFile = new File(path);
            if (newFile.exists()) {
                return newFile;
            }
        }
        return file;
    }

    /**
     * Checks if the specified file is accepted by this filter.
     * Note: returns always true if the specified file is not a regular file, e.g. a directory.
     */
    @Override
    public boolean accept(File file) {
        if (file == null)
            return false;
        // Directories pass, so a JFileChooser can still navigate into them.
        if (!file.isFile()) {
            return true;
        }
        String name = file.getName().toLowerCase();
        for (int i = 0; i < extensions.length; i++) {
            if (name.endsWith(extensions[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }

}
