/*
 * Describes the folder action to the task planner and builds it. getInformation declares a folder
 * field and a file name field preset to "[filename]", along with the placeholder names filename,
 * date and time. getSupportedFlavors accepts only file results, getSummary shows folder and
 * pattern, and validate requires a folder. createInstanceFrom passes the "path" and
 * "filenameformat" properties to FileSystemResultAction. The two public key constants are shared
 * by all these methods, so the field names and the property reads stay in step.
 */
package com.inet.taskplanner.server.action;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.action.FileSystemResultActionBuilder;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.FolderField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * Creates the result actions that write the file results into a folder of the file system, with the settings of
 * {@link FileSystemResultActionBuilder}: the folder "path" and the file name pattern "filenameformat".
 */
public class FileSystemResultActionFactory extends ResultActionFactory<FileSystemResultAction>
{
    /** the key of the folder */
    public static final String PROPERTY_PATH            = "path";

    /** the key of the file name pattern */
    public static final String PROPERTY_FILENAME_FORMAT = "filenameformat";

    /**
     * Create the factory.
     */
    public FileSystemResultActionFactory()
    {
        // Binds this factory to the extension name defined by FileSystemResultActionBuilder.
        super( FileSystemResultActionBuilder.EXTENSION_NAME );
    }

    @Override
    public ResultActionInfo getInformation( @Nullable GUID taskID )
    {
        TextField fileName = new TextField( PROPERTY_FILENAME_FORMAT, "File name" );
        // The pattern field starts with the bracketed filename placeholder, one of the three names
        // passed to ResultActionInfo below.
        fileName.setValue( "[filename]" );
        // The final list holds the placeholder names "filename", "date" and "time" for this
        // action's settings.
        return new ResultActionInfo( getExtensionName(), "Save to folder", "Writes the result files into a folder", null, "taskplanner.action.file",
                                     Arrays.asList( new FolderField( PROPERTY_PATH, "Folder" ), fileName ), Arrays.asList( "filename", "date", "time" ) );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( @Nonnull ResultActionDefinition definition )
    {
        // Only FILE results are accepted, matching what FileSystemResultAction reads.
        return Arrays.asList( ResultFlavor.FILE );
    }

    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
    {
        return new SummaryInfo( Arrays.asList( new SummaryEntry( "Folder", ResultActionHelper.getNonEmptyProperty( definition.getProperties(), PROPERTY_PATH ) ),
                                               new SummaryEntry( "File name", ResultActionHelper.getNonEmptyProperty( definition.getProperties(), PROPERTY_FILENAME_FORMAT ) ) ) );
    }

    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID ) throws ValidationException
    {
        String path = definition.getProperty( PROPERTY_PATH );
        // A folder made only of spaces trims to "" and fails just like a missing one. The pattern
        // is not checked, because the action accepts null for it.
        if( path == null || path.trim().isEmpty() )
        {
            throw new ValidationException( "No folder is set." );
        }
    }

    @Override
    protected FileSystemResultAction createInstanceFrom( @Nonnull ResultActionDefinition definition )
    {
        // A missing "filenameformat" property reaches the action as null, which its constructor
        // allows.
        return new FileSystemResultAction( definition.getProperty( PROPERTY_PATH ), definition.getProperty( PROPERTY_FILENAME_FORMAT ) );
    }
}
