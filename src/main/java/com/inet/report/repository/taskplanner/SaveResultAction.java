/*
 * Copies every file result of the finished job's containers into the active repository, creating
 * any missing folders on the way. The constructor fixes the target folder path and a normalized
 * file name pattern. For each file, handle resolves the placeholders in both through a
 * ResultActionHelper, finds or builds the folder chain, then finds or creates the resource, and
 * streams the file content into it. stopRequested only sets a flag, which handle checks between
 * steps, so a stop ends the run early without an error and leaves files already written in place.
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
 * Result action to save file results to repository. Copying to repository root is also permitted.
 *
 */
public class SaveResultAction extends ResultAction
{
    /**
     * Target folder in the repository, possibly with placeholders; handle overwrites it with its
     * URL-decoded form before each file.
     */
    private String folderPath;

    /**
     * Pattern for the stored name; after resolving, each '/' in it places the file in a subfolder
     * below the target folder.
     */
    private String fileNamePattern;

    /**
     * Checked by handle before each repository step; once true, handle returns and skips all
     * remaining files and progress updates.
     */
    private boolean stopped = false;

    /**
     * @param folderPath folder path in repository
     * @param fileNamePattern file name pattern in the repository folder
     */
    public SaveResultAction(@Nonnull String folderPath, String fileNamePattern)
    {
        this.folderPath = folderPath;
        // A null or empty pattern falls back to the original file name followed by date and time
        // placeholders.
        if (fileNamePattern == null || fileNamePattern.isEmpty())
        {
            fileNamePattern = "[filename] [date] [time]";
        }
        this.fileNamePattern = ResultActionHelper.normalize(fileNamePattern);
    }

    /**
     * Only results of the FILE flavor are written; results of other flavors are ignored. Every
     * failure surfaces as a TaskExecutionException with code FileCannotBeWritten.
     */
    @Override
    public void handle( List<JobResultContainer> containers ) throws TaskExecutionException
    {
        setProgress( 0 );
        Repository repository = RepositoryManager.getInstance().getActiveRepository();
        if( repository == null )
        {
            // Without an active repository nothing can be saved, so the action fails before any
            // result is read.
            throw new TaskExecutionException( new RuntimeException("No active repository."), TaskPlannerCodes.FileCannotBeWritten );
        }

        ResultActionHelper helper = new ResultActionHelper();

        for( int i = 0; i < containers.size(); i++ )
        {
            // Set only after a file is written, so for a container without file results the
            // setProgress call after the inner loop reports 0.
            int progressInc = 0;
            List<Result> results = containers.get( i ).getResults( ResultFlavor.FILE );
            for( int j = 0; j < results.size(); j++ )
            {
                if( stopped )
                {
                    return;
                }
                Result result = results.get( j );
                // The cast relies on every FILE-flavored result being a FileResult.
                String fileName = ( ( FileResult )result ).getFileName();
                folderPath = EncodingFunctions.decodeUrlParameter( folderPath );

                String newFileName = helper.resolveFilenamePlaceholder( fileName, fileNamePattern );
                // Both the name and the folder are resolved against the original file name, so a
                // placeholder in the folder path can route each file to its own folder.
                String newFolderPath = helper.resolvePlaceholder( fileName, folderPath );

                // get folder. When the folder itself was not found, walk the path from the root
                // and create the missing folders of the hierarchy.
                CCFolder folder = repository.getFolder( newFolderPath );
                // Walks the path from the root, for example "a/b/c" gives a, b and c, and each
                // missing level is created under the folder reached so far.
                if( folder == null )
                {
                    folder = repository.getRoot();
                    for (String folderNameArg : newFolderPath.split("/"))
                    {
                        if( stopped )
                        {
                            return;
                        }
                        CCFolder subFolder = folder.getFolder( folderNameArg );
                        if( subFolder == null )
                        {
                            subFolder = folder.createFolder( folderNameArg );
                        }
                        folder = subFolder;
                    }
                    // A null here means the last createFolder call of the walk returned null.
                    if( folder == null )
                    {
                        throw new TaskExecutionException( new RuntimeException( "Folder could not be found or created." ), TaskPlannerCodes.FileCannotBeWritten );
                    }
                }
                // For example, the resolved name "reports/summary.pdf" splits into the subfolder
                // "reports", created under the target folder if missing, and the resource name
                // "summary.pdf". A name without '/' leaves the target folder unchanged.
                String[] folderFileName = newFileName.split("/");
                for (int k = 0; k < folderFileName.length - 1; k++)
                {
                    if( stopped )
                    {
                        return;
                    }
                    String folderName = folderFileName[k];
                    CCFolder subFolder = folder.getFolder( folderName );
                    if( subFolder == null )
                    {
                        subFolder = folder.createFolder( folderName );
                    }
                    folder = subFolder;
                }
                String fileNameArg = folderFileName[folderFileName.length - 1];

                if( stopped )
                {
                    return;
                }
                // An existing resource with the same name is reused, so its data is replaced.
                CCResource file = folder.getResource( fileNameArg );
                if( file == null )
                {
                    file = folder.createResource( fileNameArg );
                }

                if( file == null )
                {
                    throw new TaskExecutionException( new RuntimeException( "File could not be created." ), TaskPlannerCodes.FileCannotBeWritten );
                }
                if( stopped )
                {
                    return;
                }
                // try-with-resources closes the content stream whether or not setData succeeds.
                try (InputStream in = ( ( FileResult )result ).getFileContent() )
                {
                    if( !file.setData( in) )
                    {
                        throw new TaskExecutionException( new RuntimeException( "File could not be written." ), TaskPlannerCodes.FileCannotBeWritten );
                    }
                }
                catch( Exception ex )
                {
                    // Any failure, including the exception thrown just above for a false setData,
                    // is rethrown wrapped with code FileCannotBeWritten.
                    throw new TaskExecutionException( ex, TaskPlannerCodes.FileCannotBeWritten );
                }
                // With 4 containers, the second container (i = 1) gets progressInc 50. With 2
                // files in it, progress is 50 * 1 / 2 = 25 after the first file and 50 after the
                // second. All division is integer division.
                progressInc = 100 * ( i + 1 ) / containers.size();
                setProgress( progressInc * ( j + 1 ) / results.size() );
            }
            setProgress( progressInc );
        }
        setProgress( 100 );
    }

    @Override
    public void stopRequested()
    {
        // Only sets the flag; handle reacts at its next check, so a write already under way still
        // completes.
        stopped = true;
    }
}
