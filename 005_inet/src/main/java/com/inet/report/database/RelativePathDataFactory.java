package com.inet.report.database;

import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.PreferencesUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportHelpers;
import com.inet.report.util.EngineUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;

/**
 * Base class for data factories that resolve file names relative to the report file.
 */
public abstract class RelativePathDataFactory extends BaseDataFactory
{

    /**
     * Cached after the first lookup that returns a non-empty path, and never cleared here.
     */
    private URL reportFileUrl;

    /**
     * Creates a full path-file name from the report file name and a relative path-file name. If the given file name
     * is absolute and exists, it is returned as it is.
     * If the report file URL is not set, the given file name is used as URL or, if this fails, as it is.
     * 
     * In the Designer the relative path is also resolved against the directories of the MRU of the Designer, so
     * there can be more than one file returned for that case.
     * 
     * @param rt the reference used to get the engine
     * @param fileName the relative path-file name. Can be an absolute path-file name too.
     * @return the file names to use in given order
     */
    @Nonnull
    public ArrayList<String> resolveFileNames( @Nonnull Datasource rt, @Nonnull String fileName )
    {
        ArrayList<String> fileList = new ArrayList<>();
        File file = new File( fileName );
        // An absolute path that does not exist falls through to URL resolution.
        if( file.isAbsolute() && file.exists() )
        {
            fileList.add( fileName );
            return fileList;
        }

        if( reportFileUrl == null )
        {
            try
            {
                URL url = ReportHelpers.getEngine( rt ).getReportFile();
                // rpt file name has to be non empty, or use the proposed default
                if( !url.getPath().isEmpty() )
                {
                    reportFileUrl = url;
                }
            }
            catch( ReportException e )
            {
                // The failure is only logged, and resolution continues as if no report file were
                // known.
                BaseUtils.printStackTrace( e );
            }
        }
        if( reportFileUrl != null )
        {
            try
            {
                // use the report file name, the resulting file name will be absolute
                URL url = new URL( reportFileUrl, fileName );
                if( "file".equals( url.getProtocol() ) )
                {
                    // Note: Do not use the external spelling of the file
                    fileList.add( IOFunctions.getFileName( url ) );
                }
                else
                {
                    fileList.add( url.toString() );
                }
            }
            catch( MalformedURLException ex )
            {
                // Ignore. The given file name is not a valid URL.
            }
        }
        else
        {
            try
            {
                // Without a report URL, only names that parse as complete URLs with a protocol are
                // accepted.
                fileList.add( new URL( fileName ).toString() );
            }
            catch( MalformedURLException ex )
            {
                // Ignore. The given file name is not a valid URL.
            }
        }

        // Use the original name, if it can not be accessed before
        if( fileList.size() == 0 )
        {
            // The unchanged name always comes first. MRU candidates are only appended in the
            // Designer and only when nothing was resolved above.
            fileList.add( fileName );

            if( EngineUtils.isDesigner() )
            {
                Preferences userRoot = PreferencesUtils.userRoot().node( "/com/inet/designer" ); //$NON-NLS-1$
                Preferences node = userRoot.node( "lastOpened" ); //$NON-NLS-1$
                int mruSize = userRoot.node( "prefs" ).getInt( "mruSize", 10 ); //$NON-NLS-1$ //$NON-NLS-2$
                // MRU keys are the indices "0" to mruSize-1 (default 10), visited from the highest
                // down. Missing keys are skipped.
                for( int i = mruSize - 1; i >= 0; i-- )
                {
                    String name = node.get( String.valueOf( i ), null );
                    if( name != null )
                    {
                        File parent = new File( name ).getParentFile();
                        // An MRU entry without a parent directory resolves fileName against the
                        // working directory.
                        String absolutePath = new File( parent, fileName ).getAbsolutePath();
                        // Duplicates are skipped, including a candidate equal to the name already
                        // added.
                        if( !fileList.contains( absolutePath ) )
                        {
                            // if report file was not loaded before, use the MRU directory
                            fileList.add( absolutePath );
                        }
                    }
                }
            }
        }
        return fileList;
    }

}
