package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.io.File;
import java.net.URL;

/**
 * Helper class to find files as system resource or in a list of search directories.
 *
 *
 */
public class ExecutableLocator {

    /**
     * The i-net Crystal-Clear directory below the common program files, or "./" if not available.
     */
    private final static String commonDir;

    /** The directories that are searched for files. */
    private final static String[] searchDirs;

    static {
        // Falls back to "./" when the variable is unset or reading it is denied.
        String search = "./";
        try {
            // CommonProgramFiles is normally set only on Windows; elsewhere "./" ends up in the
            // search list twice.
            search = System.getenv( "CommonProgramFiles" );
            if( search != null ) {
                search = search + File.separatorChar + "i-net Crystal-Clear/";
            } else {
                search = "./";
            }
        } catch( SecurityException ignore ) {
        }
        commonDir = search;
        // Searched in this order and the first hit wins; relative entries resolve against the
        // working directory.
        searchDirs = new String[]{"./", "./lib/", "plugins/com.inet.designer.plugin.eclipse/lib/", "../lib/ext/", commonDir};
    }

    /**
     * Searches a file first as system resource and then in the search directories.
     * @param fileName the name of the file
     * @return the found File
     * @throws ReportException if the file was not found
     */
    public static File findFile( String fileName ) throws ReportException {
        if( BaseUtils.isDebug() )
            BaseUtils.debug( (Object) ( "[ReportReader]looking up " + fileName ) );
        
        
        // first, try to find the file in system resources
        URL url = ExecutableLocator.class.getResource( "/" + fileName ) ;
        // A resource counts only if its path is an existing regular file, so one inside a jar is
        // skipped and the directories are searched.
        if( url != null ) {
            File f = new File(ServerUtils.decode( url.getFile(), null, false));
            if( f.exists() && f.isFile() ) {
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( (Object) ( "[ReportReader] found as system resource: " + f.getAbsolutePath() ) );
                return f;
            }
        }

        for( String searchDir : searchDirs ) {
            File f = findFileIn( searchDir, fileName );
            if( f != null ) {
                return f;
            }
        }
        throw new ReportException( "[ReportReader] " + fileName + " not found", 0 );
    }

    /**
     * Looking for a file.
     * @param searchDir the directory where to look.
     * @param fileName the name of the file
     * @return the File if found, otherwise null
     */
    public static File findFileIn( String searchDir, String fileName ) {
        // Adds a separator only if none ends the directory: "lib" and "x.dll" give "lib/x.dll".
        if( !searchDir.endsWith( "/" ) && !searchDir.endsWith( "\\" ) )
            searchDir += "/";
        File f = new File( searchDir + fileName );
        if( f.exists() && f.isFile() ) {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( (Object) ( "[ReportReader] found in " + searchDir + ":" + f.getAbsolutePath() ) );
            return f;
        }
        return null;
    }
}
