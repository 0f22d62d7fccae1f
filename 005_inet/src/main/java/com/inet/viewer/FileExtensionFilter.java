/*
 * Matches files by a case-insensitive name suffix for both Swing file choosers and java.io
 * listings. It also offers helpers that append the first extension to a name, or look for an
 * existing file by trying each extension in turn.
 */
package com.inet.viewer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileExtensionFilter extends FileFilter implements java.io.FileFilter {

    private String[] extensions;
    private String description;


    public FileExtensionFilter( String extension, String description ) {
        this( new String[] { extension }, description );
    }

    public FileExtensionFilter( String[] extensions, String description ) {
        this.description = description;
        // Extensions are stored lower-cased and names are lower-cased before matching, so "PDF"
        // matches "report.pdf"; each extension may be given with or without a leading dot.
        this.extensions = new String[extensions.length];
        for( int i = 0; i < extensions.length; i++ ) {
            this.extensions[i] = extensions[i].toLowerCase();
        }
    }

    /** Adds the first of the specified extensions to filename unless it already has one of them and returns the resulting file. */
    public File withExtension( File file ) {
        String filename = file.getAbsolutePath();
        String lc = filename.toLowerCase();
        for( int i = 0; i < extensions.length; i++ ) {
            if( lc.endsWith( extensions[i] ) ) {
                return file;
            }
        }
        // Example: with extension "pdf", /tmp/report becomes /tmp/report.pdf, and ".pdf" gives the
        // same result because the dot is added only when missing.
        String ext = extensions[0];
        if( !ext.startsWith( "." ) ) {
            filename += ".";
        }
        return new File( filename + ext );
    }

    /** Tries to find an existing name by adding one of the specified extensions if the given file does not exist. */
    public File findExisting( File file ) {
        if( file.exists() ) {
            return file;
        }
        String filename = file.getAbsolutePath();
        // Candidates are tried in extension order and the first one that exists wins; if none
        // exists, the original file is returned unchanged.
        for( int i = 0; i < extensions.length; i++ ) {
            String ext = filename;
            if( !extensions[i].startsWith( "." ) ) {
                ext += ".";
            }
            String name = ext + extensions[i];
            File f = new File( name );
            if( f.exists() ) {
                return f;
            }
        }
        return file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept( File f ) {
        if( f == null ) {
            return false;
        }
        // Anything that is not a regular file, such as a directory or a path that does not exist,
        // is accepted, so a chooser still lists folders to navigate into.
        if( !f.isFile() ) {
            return true;
        }
        String fileName = f.getName().toLowerCase();

        for( int i = 0; i < extensions.length; i++ ) {
            if( fileName.endsWith( extensions[i] ) ) {
                return true;
            }

        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return this.description;
    }
}
