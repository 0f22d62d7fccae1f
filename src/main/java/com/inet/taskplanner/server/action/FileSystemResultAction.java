package com.inet.taskplanner.server.action;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * Writes the file results of all jobs into a folder of the file system, each under the name that the file name pattern
 * gives (see {@link ResultActionHelper#resolveFilenamePlaceholder(String, String)}); an existing file is replaced.
 */
public class FileSystemResultAction extends ResultAction
{
    private final String folder;

    private final String fileNameFormat;

    /**
     * @param folder the folder, may hold the placeholders of the file name pattern
     * @param fileNameFormat the file name pattern or null to keep the names of the results
     */
    public FileSystemResultAction( @Nonnull String folder, @Nullable String fileNameFormat )
    {
        this.folder = folder;
        this.fileNameFormat = fileNameFormat;
    }

    @Override
    public void handle( @Nonnull List<JobResultContainer> jobResults ) throws TaskExecutionException
    {
        ResultActionHelper helper = new ResultActionHelper();
        for( int i = 0; i < jobResults.size(); i++ )
        {
            for( Result result : jobResults.get( i ).getResults( ResultFlavor.FILE ) )
            {
                if( isStopRequested() )
                {
                    return;
                }
                String fileName = ( (FileResult)result ).getFileName();
                try( InputStream in = ( (FileResult)result ).getFileContent() )
                {
                    Path target = Paths.get( helper.resolvePlaceholder( fileName, folder ) ).resolve( helper.resolveFilenamePlaceholder( fileName, fileNameFormat ) );
                    Files.createDirectories( target.getParent() );
                    Files.copy( in, target, StandardCopyOption.REPLACE_EXISTING );
                }
                catch( Exception ex )
                {
                    throw new TaskExecutionException( ex, TaskPlannerCodes.FileCannotBeWritten );
                }
            }
            setProgress( 100 * ( i + 1 ) / jobResults.size() );
        }
    }
}
