/*
 * Restricts a Swing file chooser to directories, which stay visible for browsing, and to files
 * whose names end in "jar" or "zip"; the filter's description text comes from the owner's
 * messages.
 */
package com.inet.report.config.datasource.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * FileFilter to handle JAR and ZIP files.
 */
class JarZipFileFilter extends FileFilter
{
    final DriverChooserHandler owner;


    /**
     * @param owner The owning object.
     */
    JarZipFileFilter( DriverChooserHandler owner )
    {
        this.owner = owner;
    }


    /**
     * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
     */
    @Override
    public boolean accept( File file )
    {
        if( file.isDirectory() )
        {
            return true;
        }
        // The suffix test is case-sensitive and needs no dot, so "lib.JAR" is rejected while
        // "myjar" passes.
        if( !(file.getName().endsWith( "jar" ) || file.getName().endsWith( "zip" )) )
        {
            return false;
        }
        return true;
    }


    /**
     * @see javax.swing.filechooser.FileFilter#getDescription()
     */
    @Override
    public String getDescription()
    {
        return owner.outer.messages.getMsg( "dsc.jar_zip" );
    }
}
