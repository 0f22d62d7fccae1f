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

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link RepositoryResultAction} can add a report as a file to a folder in the repository.
 *
 */
public class RepositoryResultAction extends ResultAction
{

    private String repoFolder;

    private String filenameFormat;

    private boolean stopped;

    /**
     * Creates a new {@link RepositoryResultAction}.
     *
     * @param repoFolder the folder in the active repo
     * @param filenameFormat the filename format where placeholder see {@link ResultActionHelper#resolveFilenamePlaceholder(String, String)}
     */
    public RepositoryResultAction( @Nonnull String repoFolder, String filenameFormat )
    {
        this.repoFolder = repoFolder;
        // Null or empty format falls back to the default, so handle never resolves an empty
        // format.
        if( filenameFormat == null || filenameFormat.isEmpty() )
        {
            filenameFormat = "[filename] [date] [time]";
        }
        this.filenameFormat = filenameFormat;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle( List<JobResultContainer> jobResults ) throws TaskExecutionException
    {
        setProgress( 0 );
        Repository repository = RepositoryManager.getInstance().getActiveRepository();
        if( repository == null )
        {
            throw new TaskExecutionException( new RuntimeException( "No active repository." ),
                                              TaskPlannerCodes.FileCannotBeWritten );
        }
        // For each task results ...
        ResultActionHelper helper = new ResultActionHelper();
        // Progress is scaled per job: with 4 jobs, the third job reaches 75 after its last file.
        for( int n1 = 0; n1 < jobResults.size(); n1++ )
        {
            int lastProgress = 0;
            List<Result> results = jobResults.get( n1 ).getResults( ResultFlavor.FILE );
            // For all file results ...
            for( int n2 = 0; n2 < results.size(); n2++ )
            {
                if( stopped )
                {
                    return;
                }
                // Write the report to the repository
                Result result = results.get( n2 );
                CCResource file = null;
                String reportName = ( (FileResult)result ).getFileName();
                // Get the real repository path to write the file
                // Substitute the placeholder
                String strRepositoryPath = EncodingFunctions.decodeUrlParameter( repoFolder );
                String resolvedFileName = helper.resolveFilenamePlaceholder( reportName, filenameFormat );
                strRepositoryPath = helper.resolvePlaceholder( reportName, strRepositoryPath );
                CCFolder folder = repository.getFolder( strRepositoryPath );
                // try to find or create the folder
                if( folder == null )
                {
                    // not found maybe it's an absolute path?
                    folder = repository.getRoot();
                    for( String folderName : strRepositoryPath.split( "/" ) )
                    {
                        if( stopped )
                        {
                            return;
                        }
                        // try to find the folder
                        CCFolder next = folder.getFolder( folderName );
                        // if not exists create it
                        if( next == null )
                        {
                            next = folder.createFolder( folderName );
                        }
                        folder = next;
                    }
                    if( folder == null )
                    {
                        throw new TaskExecutionException( new RuntimeException( "Folder could not be found or created." ),
                                                          TaskPlannerCodes.FileCannotBeWritten );
                    }
                }
                // resolvedFileName is a file path relative to the repository folder
                // create the folders of this path
                // only the last element is the target file
                String[] split = resolvedFileName.split( "/" );
                // All but the last segment of the resolved file name are subfolders, created if
                // missing, e.g. "a/b/report.pdf" creates a and b.
                for( int i = 0; i < split.length - 1; i++ )
                {
                    if( stopped )
                    {
                        return;
                    }
                    String fName = split[i];
                    // try to find the folder
                    CCFolder next = folder.getFolder( fName );
                    // if not exists create it
                    if( next == null )
                    {
                        next = folder.createFolder( fName );
                    }
                    folder = next;
                }
                String fName = split[split.length - 1];
                if( stopped )
                {
                    return;
                }
                // try to find the file
                file = folder.getResource( fName );
                // if file not exists create it
                if( file == null )
                {
                    // An existing resource of the same name is reused and overwritten.
                    file = folder.createResource( fName );
                }
                if( file == null )
                {
                    throw new TaskExecutionException( new RuntimeException( "File could not be created." ),
                                                      TaskPlannerCodes.FileCannotBeWritten );
                }
                try
                {
                    if( stopped )
                    {
                        return;
                    }
                    // setData returning false is turned into a failure; any exception, including
                    // that one, is wrapped with the FileCannotBeWritten code.
                    if( !file.setData( ( (FileResult)result ).getFileContent() ) )
                    {
                        throw new TaskExecutionException( new RuntimeException( "File could not be written." ),
                                                          TaskPlannerCodes.FileCannotBeWritten );
                    }
                }
                catch( Exception e )
                {
                    throw new TaskExecutionException( e, TaskPlannerCodes.FileCannotBeWritten );
                }
                // lastProgress is the overall percentage after this job; scaling it by the share
                // of done files gives the progress inside the job, e.g. 50 * 1 / 2 = 25.
                lastProgress = 100 * ( n1 + 1 ) / jobResults.size();
                setProgress( lastProgress * ( n2 + 1 ) / results.size() );
            }
            // Ensures the job's final value is set even when it had no file results.
            setProgress( lastProgress );
        }
        setProgress( 100 );
    }

    @Override
    public void stopRequested()
    {
        // Checked between steps in handle, which then returns early without throwing; a resource
        // may already have been created but not written.
        stopped = true;
    }
}
