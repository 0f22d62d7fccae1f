package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.net.URL;

/**
 * A class to find files in the filesystem
 */
public class FileLocator
{

    private static final String baseDirectory;

    private static final String[] searchDirectories;
    /**
     * Falls back to "./" when CommonProgramFiles is unset or the environment cannot be read.
     */
    static
    {
        String defaultDir = "./";
        try
        {
            String commonProgramFiles = System.getenv( "CommonProgramFiles" );
            if( commonProgramFiles != null )
            {
                defaultDir = commonProgramFiles + File.separatorChar + "i-net Clear Reports/";
            }
        }
        catch( SecurityException e )
        {
            // ignore
        }
        baseDirectory = defaultDir;
        // Order matters: the first directory holding the file wins, and the base directory is
        // searched last.
        searchDirectories = new String[]{"./", "./lib/", "plugins/com.inet.designer.plugin.eclipse/lib/",
            "../lib/ext/",
            baseDirectory};
    }

    /**
     * Finds the file with the given file name.
     * 
     * @param fileName the file name and the relative path. In that case, this file was search relative to the InputSource, like a.dtd or
     *            jar:MyJarFile.jar!org/457.dtd
     * @return The found file.
     * @throws ReportException if no such file was found.
     */
    public static File findFile( String fileName ) throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[ReportReader]looking up " + fileName );
        }
        // first : test whether the file can be found as resource of the class path
        URL url = FileLocator.class.getResource( "/" + fileName );
        if( url != null )
        {
            File solved = new File( ServerUtils.decode( url.getFile(), null, false ) );
            if( solved.exists() && solved.isFile() )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[ReportReader] found as system resource: " + solved.getAbsolutePath() );
                }
                return solved;
            }
        }
        // second: go through the search directories
        File solved;
        for( String dir : searchDirectories )
        {
            solved = findInDirectory( dir, fileName );
            if( solved != null )
            {
                return solved;
            }
        }
        // Thrown only after the class path and every search directory fail.
        throw ReportExceptionFactory.createReportException( ErrorCode.ReportReaderNotFound, fileName );
    }

    /**
     * Finds a file in a given directory.
     *
     * @param directory the directory.
     * @param fileName the filename.
     * @return the found file or null if it does not exist.
     */
    public static File findInDirectory( String directory, String fileName )
    {
        // A separator is added only when missing, so "lib" and "lib/" give the same path, and
        // either slash style is accepted.
        if( !directory.endsWith( "/" ) && !directory.endsWith( "\\" ) )
        {
            directory += "/";
        }
        File solved = new File( directory + fileName );
        if( solved.exists() && solved.isFile() )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[ReportReader] found in " + directory + ":" + solved.getAbsolutePath() );
            }
            return solved;
        }
        return null;
    }

}
