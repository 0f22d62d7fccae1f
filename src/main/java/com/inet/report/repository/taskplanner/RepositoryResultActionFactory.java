/*
 * Describes, validates, summarizes and instantiates the repository result action for the task
 * planner. getInformation offers a repository folder chooser and a file name format field, preset
 * to "[filename] [date] [time]", with filename, date and time as placeholders. If no repository is
 * active, it instead shows a label and a link to the repository configuration category. validate
 * rejects definitions whose folder or format is blank, and createInstanceFrom removes "repo:" from
 * the stored folder before creating the action. isAvailable requires repository browser access,
 * plus configuration permission when no repository is active.
 */
package com.inet.report.repository.taskplanner;

import com.inet.annotations.PublicApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.FolderField;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.LinkField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Factory class for {@link RepositoryResultAction} to create the action and its information.
 *
 */
@PublicApi
public class RepositoryResultActionFactory extends ResultActionFactory<RepositoryResultAction>
{

    /**
     * Resource lookup is anchored at RepositoryServerPlugin rather than at this class.
     */
    private static final I18nMessages messages = new I18nMessages( "com.inet.report.repository.taskplanner.i18n.LanguageResources",
                                                                   RepositoryServerPlugin.class );

    /**
     * The name of this {@link ResultActionFactory}.
     */
    public static final String EXTENSION_NAME = "result.repository";

    /**
     * The key for the filename format.
     */
    public static final String PROPERTY_FILENAME_FORMAT = "filenameformat";

    /**
     * The key for the selected repository folder.
     */
    public static final String PROPERTY_REPOSITORY_FOLDER = "repofolder";

    public RepositoryResultActionFactory()
    {
        // Registers the factory under "result.repository", the key that task definitions use to
        // select this action.
        super( EXTENSION_NAME );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
    {
        // supports the file result flavor only
        return Arrays.asList( ResultFlavor.FILE );
    }

    @Override
    public ResultActionInfo getInformation( GUID taskID )
    {
        @SuppressWarnings( "hiding" )
        URL resource = getClass().getResource( "/com/inet/report/repository/structure/taskplanner.repository.png" );
        // Raw list, because it holds several field types: label, link, folder and text fields.
        List parameters = new ArrayList<>();
        // Checked on each call, so the offered fields follow the current repository state.
        if( RepositoryManager.getInstance().getActiveRepository() == null )
        {
            parameters.add( new LabelField( "",
                                            messages.getMsg( "repository.resulthandler.repofolder" ),
                                            messages.getMsg( "repository.resulthandler.noactiverepofolder" ) ) );
            // The link target is built from the current configuration's scope and name, giving
            // "../configmanager/#/<scope>/<name>/category.repository".
            parameters.add( new LinkField( "repoconfiglink",
                                           messages.getMsg( "repository.resulthandler.hint" ),
                                           "../configmanager/#/" + ConfigurationManager.getInstance().getCurrent()
                                                                                       .getScope()
                                                   + "/"
                                                   + ConfigurationManager.getInstance()
                                                                         .getCurrent()
                                                                         .getName()
                                                   + "/category.repository",
                                           messages.getMsg( "repository.resulthandler.hint.link" ) ) );
        }
        else
        {
            FolderField folderField = new FolderField( PROPERTY_REPOSITORY_FOLDER,
                                                       messages.getMsg( "repository.resulthandler.repofolder" ) );
            // Limits the folder chooser to the "repo" protocol. The "repo:" text in the stored
            // value is removed again in createInstanceFrom.
            folderField.setProtocols( new ArrayList<String>()
            {
                {
                    add( "repo" );
                }
            } );
            parameters.add( folderField );

            TextField file = new TextField( PROPERTY_FILENAME_FORMAT,
                                            messages.getMsg( "repository.resulthandler.filenameformat" ) );
            // The same default that RepositoryResultAction falls back to when it gets a null or
            // empty format.
            file.setValue( "[filename] [date] [time]" );
            parameters.add( file );
        }
        // Placeholders
        List<String> placeholders = Arrays.asList( "filename", "date", "time" );
        return new ResultActionInfo( getExtensionName(), messages.getMsg( "repository.resulthandler.name" ),
                                     messages.getMsg( "repository.resulthandler.description" ), resource, "taskplanner.action.repository",
                                     parameters, placeholders );
    }

    @Override
    protected RepositoryResultAction createInstanceFrom( ResultActionDefinition definition, GUID taskPlannerID )
    {
        // replace removes every "repo:" occurrence, not only a prefix. For example,
        // "repo:/reports/daily" becomes "/reports/daily".
        return new RepositoryResultAction( definition.getProperty( PROPERTY_REPOSITORY_FOLDER )
                                                     .replace( "repo:", "" ),
                                           definition.getProperty( PROPERTY_FILENAME_FORMAT ) );
    }

    @Override
    protected void validate( ResultActionDefinition definition, GUID taskPlannerID ) throws ValidationException
    {
        String name = definition.getProperty( PROPERTY_REPOSITORY_FOLDER );
        // Trimming means a value made only of whitespace also counts as missing.
        if( name == null || name.trim().isEmpty() )
        {
            throw new ValidationException( new String[]
            {
                messages.getMsg( "repository.resulthandler.error.nodir" )
            } );
        }
        String nameFormat = definition.getProperty( PROPERTY_FILENAME_FORMAT );
        if( nameFormat == null || nameFormat.trim().isEmpty() )
        {
            throw new ValidationException( new String[]
            {
                messages.getMsg( "repository.resulthandler.error.nofilenameformat" )
            } );
        }
    }

    @Override
    public SummaryInfo getSummary( ResultActionDefinition definition )
    {
        List<SummaryEntry> entries = new ArrayList<>();
        Map<String, String> properties = definition.getProperties();
        // The folder is read through ResultActionHelper.getNonEmptyProperty, while the format is
        // read directly from the definition.
        entries.add( new SummaryEntry( messages.getMsg( "repository.resulthandler.repofolder" ),
                                       ResultActionHelper.getNonEmptyProperty( properties, PROPERTY_REPOSITORY_FOLDER ) ) );
        entries.add( new SummaryEntry( messages.getMsg( "repository.resulthandler.filenameformat.summary" ),
                                       definition.getProperty( PROPERTY_FILENAME_FORMAT ) ) );
        return new SummaryInfo( entries );
    }

    @Override
    public boolean isAvailable()
    {
        // Without repository browser access, the action is never offered.
        if( !SystemPermissionChecker.checkAccess( RepositoryServerPlugin.MODULE_REPOSITORYBROWSER ) )
        {
            return false;
        }
        // With no active repository, only users with configuration permission are offered the
        // action, since its fields then consist of the hint and link to the repository
        // configuration.
        if( RepositoryManager.getInstance().getActiveRepository() == null &&
                !SystemPermissionChecker.checkAccess( Permission.valueOf( "configuration" ) ) )
        {
            return false;
        }
        return true;
    }
}
