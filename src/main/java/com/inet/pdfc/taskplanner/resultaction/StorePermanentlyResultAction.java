/*
 * Runs after a comparison job and, for each comparison result, looks up its persistence by GUID.
 * It sets the "title" meta property from the configured title, with an optional date suffix and
 * file-name suffix, and can publish the comparison to the all-users group. A failure for one
 * result is logged and collected without stopping the loop. After all containers are processed,
 * one TaskExecutionException lists the failed GUIDs, comma-separated.
 */
package com.inet.pdfc.taskplanner.resultaction;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.taskplanner.error.PdfcTaskPlannerErrorCode;
import com.inet.pdfc.taskplanner.job.AbstractComparisonJob;
import com.inet.pdfc.taskplanner.result.ComparisonResult;
import com.inet.pdfc.taskplanner.utils.ExportFileNames;
import com.inet.pdfc.taskplanner.utils.TaskPlannerMessages;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * ResultAction which persists a given result by setting its title and optionally
 * publishing it to all users.
 */
public class StorePermanentlyResultAction extends ResultAction
{
    /**
     * Property keys read from the definition; PermanentStoreActionFactory builds its form fields
     * with the same keys.
     */
    static final String KEY_TITLE = "store.title";

    static final String KEY_PUBLISH = "store.publish";

    static final String KEY_ADD_DATE = "store.add.date";

    static final String KEY_ADD_FILENAMES = "store.add.names";

    /**
     * The flavor carried by ComparisonResult; the message key string is used as it stands.
     */
    public static final ResultFlavor COMPARISON_FLAVOR = ResultFlavor.create( "COMPARISON", () -> TaskPlannerMessages.getMessage( "flavor.comaprison" ) );

    private ResultActionDefinition definition;

    /**
     * Create a new instance.
     * 
     * @param definition the definition with the properties of this action
     */
    public StorePermanentlyResultAction( ResultActionDefinition definition )
    {
        super();
        this.definition = definition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle( List<JobResultContainer> resultContainers ) throws TaskExecutionException
    {
        String title = definition.getProperty( KEY_TITLE );
        String addDate = definition.getProperty( KEY_ADD_DATE );
        String addNames = definition.getProperty( KEY_ADD_FILENAMES );
        String publish = definition.getProperty( KEY_PUBLISH );

        List<String> failures = new ArrayList<>();

        // Formatted once before the loop, so every result in one run gets the same timestamp, in
        // the short localized style of the default locale.
        String date = DateTimeFormatter.ofLocalizedDateTime( FormatStyle.SHORT ).format( LocalDateTime.now() );

        for( JobResultContainer container : resultContainers )
        {
            List<? extends Result> resultList = container.getResults( COMPARISON_FLAVOR );
            for( Result res : resultList )
            {
                // The cast is valid because only results of COMPARISON_FLAVOR are requested above.
                ComparisonResult result = (ComparisonResult) res;
                GUID guid = result.getGuid();
                try
                {
                    // Reset for each result so that suffixes from an earlier result are not
                    // carried over; e.g. "Nightly" plus both options becomes "Nightly <date>
                    // <names>".
                    String currentTitle = title;
                    ComparePersistence persitence = AbstractComparisonJob.getPersistenceFactory().getPersistence( guid );
                    // A missing persistence counts as a failure and the result is skipped; the
                    // remaining results are still processed.
                    if( persitence == null )
                    {
                        failures.add( result.getGuid().toString() );
                        TaskPlannerServerPlugin.LOGGER.error( "StorePermanentlyResultAction: Cannot persist " + result.getGuid()
                                                              + " since the comparison was deleted in background." );
                        continue;
                    }
                    if( "true".equals( addDate ) )
                    {
                        // Adding a char to a String concatenates, so this appends a space and then
                        // the date.
                        currentTitle += ' ' + date;
                    }
                    if( "true".equals( addNames ) )
                    {
                        currentTitle += ' ' + ExportFileNames.getExportFilename( guid, null, null );
                    }
                    persitence.setMetaProperty( "title", currentTitle );

                    if( "true".equals( publish ) )
                    {
                        // Published with the persistent_hidden mode to a set holding only the
                        // all-users group.
                        persitence.publish( ComparePersistence.PUBLICATION_MODE.persistent_hidden, new HashSet<>( Arrays.asList( new ComparePersistence.UserOrGroup( Type.group,
                                                                                                                               UsersAndGroups.GROUPID_ALLUSERS ) ) ) );
                    }
                }
                catch( AccessDeniedException | IOException e )
                {
                    // Only these two exception types are collected; any other exception leaves
                    // handle at once, without the failure summary.
                    failures.add( result.getGuid().toString() );
                    TaskPlannerServerPlugin.LOGGER.error( e );
                }
            }
        }

        // Thrown only after every container is processed, so the titles of the results that
        // succeeded are already set.
        if( failures.size() > 0 )
        {
            throw new TaskExecutionException( PdfcTaskPlannerErrorCode.FailedToPersistResult, null, String.join( ", ", failures.toArray( new String[0] ) ) );
        }
    }
}
