/*
 * Finds the application's base directory from the code source location of this class. A location
 * that is not a file URL, cannot be turned into a File, or does not exist gives null. A class file
 * under a "classes" folder maps to that folder's parent. Any other directory or class file maps to
 * the working directory. A jar under core, a jar under WEB-INF/lib, or a dll under bin maps to the
 * directory above. A shared AtomicBoolean lets only the first failing call, across all threads,
 * write the warning.
 */
package com.inet.report.util;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;

import java.io.File;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class ApplicationLocator {

    /**
     * Helper class to suppress multiple logging
     */
    private static final AtomicBoolean locationWarned = new AtomicBoolean(false);

    /**
     * Resolves the application directory from the location of this class.
     * @return the application directory or null if it can not be resolved
     */
    public static final File getApplicationDirectory() {
        try {
            // getCodeSource can return null; the resulting NullPointerException is caught by the
            // outer handler and gives null.
            URL location = ApplicationLocator.class.getProtectionDomain().getCodeSource().getLocation();
            if( !"file".equalsIgnoreCase( location.getProtocol() ) ) {
                // getAndSet returns the previous value, so only the first failure logs, and later
                // calls return null silently.
                if( !locationWarned.getAndSet( true ) ) {
                    BaseUtils.debug( "Could not resolve application location in file system. This will disable ad hoc internal layouts and some remote designer features." );
                    BaseUtils.debug( "Resolved location was: " + location );
                }
                return null;
            }
            File f;
            try {
                f = IOFunctions.getFile( location );
            } catch( Exception e ) {
                if( !locationWarned.getAndSet( true ) ) {
                    BaseUtils.error( "Could not resolve application location. This will disable ad hoc internal layouts and some remote designer features." );
                    BaseUtils.error( e );
                }
                return null;
            }
            if( !f.exists() ) {
                if( !locationWarned.getAndSet( true ) ) {
                    BaseUtils.error( "Could not resolve application location in file system, resolved location is invalid. This will disable ad hoc internal layouts and some remote designer features." );
                    BaseUtils.debug( "Resolved location was: " + f );
                }
                return null;
            }

            // special support for eclipse workspace deployments
            if( f.getName().endsWith( ".class" ) ) {
                String path = f.getAbsolutePath();
                String classPathFolder = path.substring( 0, path.length() - ApplicationLocator.class.getName().length()
                        - ".class".length() - 1 /*.*/);
                if( classPathFolder.endsWith( "classes" ) ) {
                    return new File( classPathFolder.substring( 0, classPathFolder.length()
                            - "classes".length() ) );
                }
            }

            // directory or single class file, e.g. when running within an IDE workspace
            if( f.isDirectory() || f.getName().endsWith( ".class" ) ) { // then the working directory is used as application directory
                return new File( System.getProperty( "user.dir" ) );
            }
            // For a jar or dll, the name of the enclosing folder decides which ancestor is
            // returned.
            File parentDirectory = f.getParentFile();
            if( "core".equalsIgnoreCase( parentDirectory.getName() ) ) {
                return parentDirectory.getParentFile();
            }
            // A lib folder not inside WEB-INF falls through, and the later bin check then tests
            // the folder above lib.
            if( "lib".equalsIgnoreCase( parentDirectory.getName() ) ) {
                parentDirectory = parentDirectory.getParentFile();
                if( "WEB-INF".equalsIgnoreCase( parentDirectory.getName() ) ) { // for example, this the case when the jar is placed inside the application war file
                    return parentDirectory.getParentFile();
                }
            }
            if( "bin".equalsIgnoreCase( parentDirectory.getName() ) && f.getName().endsWith( ".dll" ) ) { // for the .NET dll runtime
                return parentDirectory.getParentFile();
            }
            // Unrecognised layouts return null; this debug message is not limited by
            // locationWarned, so it can repeat on every call.
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Resolved location unknown in relation to the Clear Reports base directory: " + f );
            }
        } catch( Exception e ) {
            if( !locationWarned.getAndSet( true ) ) {
                BaseUtils.error( "Could not resolve application location. This will disable ad hoc internal layouts and some remote designer features." );
                BaseUtils.error( e );
            }
        }
        return null;
    }
}
