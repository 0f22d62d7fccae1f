/*
 * Copies each file-flavored result of a finished task into the repository that is active when
 * handle runs, creating missing folders along the way and writing over resources that already
 * exist. The constructor fixes the folder and file name patterns. For each result, handle resolves
 * placeholders in both patterns through ResultActionHelper, finds or builds the target folder,
 * then streams the file content into a resource. stopRequested sets a flag that handle checks
 * between steps, so a stop keeps results already written and returns without an exception.
 */
package com.inet.report.repository.taskplanner;

import com.inet.lib.util.EncodingFunctions;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.InputStream;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A ResultAction that stores the results in the active repository.
 */
public class RepositoryResultAction extends ResultAction
{

    private String folderPattern;

    private String fileNamePattern;

    /**
     * Set by stopRequested and read by handle. It is never reset, so once set, every later handle
     * call on this instance stores nothing.
     */
    private boolean cancelled;

    /**
     * @param folderPattern The folder pattern for the results.
     * @param fileNamePattern The file name pattern for the results.
     */
    public RepositoryResultAction( @Nonnull String folderPattern, String fileNamePattern )
    {
        this.folderPattern = folderPattern;
        if( fileNamePattern == null || fileNamePattern.isEmpty() )
        {
            // A null or empty pattern falls back to this default.
            fileNamePattern = "[filename] [date] [time]";
        }
        this.fileNamePattern = fileNamePattern;
    }

    @Override
    public void handle( List<JobResultContainer> resultList ) throws TaskExecutionException
    {
        setProgress( 0 );
        // Looked up on each call, so results go to whichever repository is active at run time, not
        // at construction.
        final Repository activeRepository = RepositoryManager.getInstance().getActiveRepository();
        if( activeRepository == null )
        {
            throw new TaskExecutionException( new RuntimeException( "No active repository." ), TaskPlannerCodes.FileCannotBeWritten );
        }
        ResultActionHelper resultActionHelper = new ResultActionHelper();
        for( int i = 0; i < resultList.size(); i++ )
        {
            // Reset for each container. If a container has no file results it stays 0, and the
            // setProgress after the inner loop reports 0.
            int progress = 0;
            JobResultContainer resultContainer = resultList.get( i );
            List<Result> results = resultContainer.getResults( ResultFlavor.FILE );
            for( int j = 0; j < results.size(); j++ )
            {
                if( cancelled )
                {
                    return;
                }
                Result result = results.get( j );
                String sourceFileName = ( (FileResult)result ).getFileName();

                // Only the folder pattern is URL-decoded before its placeholders are resolved; the
                // file name pattern is used as given.
                String decodedFolderPattern = EncodingFunctions.decodeUrlParameter( folderPattern );

                String fileName = resultActionHelper.resolveFilenamePlaceholder( sourceFileName, fileNamePattern );
                String folderName = resultActionHelper.resolvePlaceholder( sourceFileName, decodedFolderPattern );
                // A direct lookup comes first. On a miss the path is walked from the root one
                // segment at a time, reusing existing folders and creating the rest, so "a/b"
                // reuses "a" and creates "b".
                CCFolder rpFolder = activeRepository.getFolder( folderName );
                if( rpFolder == null )
                {
                    rpFolder = activeRepository.getRoot();
                    String[] folders = folderName.split( "/" );
                    for( String fldr : folders )
                    {
                        if( cancelled )
                        {
                            return;
                        }
                        final CCFolder subFolder = rpFolder.getFolder( fldr );
                        rpFolder = subFolder != null ? subFolder : rpFolder.createFolder( fldr );
                    }
                    // A null folder at this point ends the whole action with FileCannotBeWritten.
                    if( rpFolder == null )
                    {
                        throw new TaskExecutionException( new RuntimeException( "Folder could not be found or created." ), TaskPlannerCodes.FileCannotBeWritten );
                    }
                }
                // The resolved file name may contain slashes. Every segment but the last becomes a
                // subfolder under rpFolder, and the last is the resource name, so "sub/report.pdf"
                // reuses or creates "sub" and writes "report.pdf".
                String[] split = fileName.split( "/" );
                for( int k = 0; k < split.length - 1; k++ )
                {
                    if( cancelled )
                    {
                        return;
                    }
                    final CCFolder tempFolder = rpFolder.getFolder( split[k] );
                    rpFolder = tempFolder != null ? tempFolder : rpFolder.createFolder( split[k] );
                }
                final String rpName = split[split.length - 1];
                CCResource resource;
                if( cancelled )
                {
                    return;
                }
                resource = rpFolder.getResource( rpName );
                if( resource == null )
                {
                    resource = rpFolder.createResource( rpName );
                }
                if( resource == null )
                {
                    throw new TaskExecutionException( new RuntimeException( "File could not be created." ), TaskPlannerCodes.FileCannotBeWritten );
                }
                if( cancelled )
                {
                    return;
                }
                // The catch also wraps the TaskExecutionException thrown for a failed setData, so
                // callers always get FileCannotBeWritten with the cause nested inside.
                try( InputStream data = ( (FileResult)result ).getFileContent() )
                {
                    if( !resource.setData( data ) )
                    {
                        throw new TaskExecutionException( new RuntimeException( "File could not be written." ), TaskPlannerCodes.FileCannotBeWritten );
                    }
                }
                catch( Exception e )
                {
                    throw new TaskExecutionException( e, TaskPlannerCodes.FileCannotBeWritten );
                }
                // This is the cumulative share at the end of this container, scaled by the
                // fraction of its results done. With 4 containers and i=1, progress is 50. With 2
                // results, the reports are 25, then 50.
                progress = 100 * ( i + 1 ) / resultList.size();
                setProgress( progress * ( j + 1 ) / results.size() );
            }
            setProgress( progress );
        }
        setProgress( 100 );
    }

    @Override
    public void stopRequested()
    {
        // Only raises the flag. A write already under way finishes before handle notices it.
        cancelled = true;
    }
}
