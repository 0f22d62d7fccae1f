package com.inet.report.tutorials;

import com.inet.classloader.BaseLocator;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.report.BaseUtils;
import com.inet.shared.servlet.ServletUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that delivers the tutorial files and lists the content of tutorial directories.
 */
public class TutorialServlet extends HttpServlet {

    private final FileFilter fileFilter;

    private final String     basePath;

    private final boolean    listDirectories;

    /**
     * Create a new servlet
     * 
     * @param basePath The base path the servlet supports. This path is relative to the resources.
     * @param listDirectories True, if directories should be listed.
     * @param fileFilter A filter to check which files are accessible
     */
    public TutorialServlet( String basePath, boolean listDirectories, FileFilter fileFilter ) {
        this.basePath = basePath;
        this.listDirectories = listDirectories;
        this.fileFilter = fileFilter;
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        String path = req.getPathInfo();
        try {
            // A missing path info or any ".." segment falls through to the not-found response.
            if( path != null && isWithinBasePath( path ) ) {
                String file = basePath + path;
                // The filter sees the resource-relative path, not the resolved file.
                if( fileFilter.accept( new File( file ) ) ) {
                    ResourceFile baseDirectory = BaseLocator.getBaseDirectory();
                    // The base directory takes precedence. The servlet context's real path is used
                    // only when there is none.
                    ResourceFile tutorialFile = baseDirectory != null ? baseDirectory.createChild( file ) : null;
                    if( baseDirectory == null ) {
                        String realPath = getServletContext().getRealPath( file );
                        if( realPath != null ) {
                            tutorialFile = new FileResourceFile( realPath );
                        }
                    }
                    if( tutorialFile != null ) {
                        ServletUtils.sendStaticContent( tutorialFile.getURL(), req, resp );
                        return;
                    }
                }
                // The listing of the base root is always allowed. Any other directory is listed
                // only when listDirectories is set.
                if( file.equals( basePath + "/" ) || listDirectories ) { //$NON-NLS-1$
                    ResourceFile baseDirectory = BaseLocator.getBaseDirectory();
                    ResourceFile tutorialFile = baseDirectory != null ? baseDirectory.createChild( file ) : null;
                    if( baseDirectory == null ) {
                        String realPath = getServletContext().getRealPath( file );
                        if( realPath != null ) {
                            tutorialFile = new FileResourceFile( realPath );
                        }
                    }
                    if( tutorialFile != null && tutorialFile.isDirectory() ) {
                        ArrayList<String> fileList = listEntries( tutorialFile, tutorialFile );
                        StringBuilder result = new StringBuilder();
                        for( String entry : fileList ) {
                            if( result.length() > 0 ) {
                                result.append( "\n" );
                            }
                            result.append( entry );
                        }
                        resp.setContentType( "text/plain" ); //$NON-NLS-1$
                        // The content length is taken from the same bytes that are written, so the
                        // two always agree.
                        byte[] bytes = result.toString().getBytes();
                        resp.setContentLength( bytes.length );
                        resp.getOutputStream().write( bytes );
                        return;
                    }
                }
            }
        } catch( IOException e ) {
            // I/O failures are only logged in debug mode and end in the not-found response.
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        ServletUtils.sendFileNotExist( req, resp );
    }

    /**
     * Check that a request path does not leave the base path by parent directory segments.
     * 
     * @param path The request path
     * @return true, if the path stays inside the base path
     */
    private static boolean isWithinBasePath( String path ) {
        // Both slash and backslash separate segments, and trimming also rejects " .. ". For
        // example, "/a/../b" returns false.
        for( String segment : path.split( "[/\\\\]" ) ) { //$NON-NLS-1$
            if( segment.trim().equals( ".." ) ) { //$NON-NLS-1$
                return false;
            }
        }
        return true;
    }

    /**
     * List the accessible entries of a directory
     * 
     * @param file The directory to list
     * @param tutorialFile The directory the returned paths are relative to
     * @return The list of files
     */
    private ArrayList<String> listEntries( ResourceFile file, ResourceFile tutorialFile ) {
        ArrayList<String> list = new ArrayList<>();
        // This local basePath shadows the field. It holds the directory's URI string, which is
        // stripped from each child URI, e.g. "file:/x/tut/" and "file:/x/tut/a.html" give
        // "a.html".
        String basePath = new File( tutorialFile.getAbsolutePath() ).toURI().toString();
        ResourceFile[] files = file.listFiles();
        if( files != null ) {
            for( ResourceFile child : files ) {
                File childFile = new File( child.getAbsolutePath() );
                // && binds tighter than ||, so accepted files are always listed and directories
                // only when listDirectories is set.
                if( fileFilter.accept( childFile ) || listDirectories && child.isDirectory() ) {
                    String add = childFile.toURI().toString().replace( basePath, "" ); //$NON-NLS-1$
                    // The leading slash remains when the directory URI had no trailing slash.
                    if( add.startsWith( "/" ) ) { //$NON-NLS-1$
                        add = add.substring( 1 );
                    }
                    list.add( add );
                }
            }
        }
        return list;
    }

}
