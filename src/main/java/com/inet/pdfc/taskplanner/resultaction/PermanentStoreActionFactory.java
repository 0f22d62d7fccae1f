/*
 * Registers the "store permanently" result action with the task planner. It accepts only results
 * with the comparison flavor and describes a form with a title text field and three checkboxes. It
 * rejects definitions whose title is blank, builds a StorePermanentlyResultAction from a
 * definition, and summarizes a definition for display. Field keys are the KEY_ constants of the
 * action class, which reads the same keys when it runs, so both sides must use the same constants.
 */
package com.inet.pdfc.taskplanner.resultaction;

import com.inet.id.GUID;
import com.inet.pdfc.taskplanner.result.ComparisonResult;
import com.inet.pdfc.taskplanner.utils.TaskPlannerMessages;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for creating {@link StorePermanentlyResultAction} instances.
 * 
 */
public class PermanentStoreActionFactory extends ResultActionFactory<StorePermanentlyResultAction>
{

    /**
     * Create a new factory
     */
    public PermanentStoreActionFactory()
    {
        // The same identifier string appears again in getInformation.
        super( "result.pdfc.permanently" );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
    {
        // Only COMPARISON_FLAVOR is accepted. StorePermanentlyResultAction.handle relies on this
        // when it casts each result to ComparisonResult.
        return ComparisonResult.FLAVORS;
    }

    @Override
    public ResultActionInfo getInformation( GUID guid )
    {
        String name = TaskPlannerMessages.getMessage( "resultaction.store.name" );
        String description = TaskPlannerMessages.getMessage( "resultaction.store.description" );
        // Resolved relative to this class's package; the URL is null if the image is absent.
        URL image = getClass().getResource( "store_32.png" );

        List<Field> list = new ArrayList<>();
        list.add( new TextField( StorePermanentlyResultAction.KEY_TITLE,
                                 TaskPlannerMessages.getMessage( "resultaction.store.label.title" ) ) );
        // The three boolean options are stored as properties that handle treats as set only when
        // they equal "true".
        list.add( new BooleanField( StorePermanentlyResultAction.KEY_ADD_DATE, "",
                                    TaskPlannerMessages.getMessage( "resultaction.store.label.add.date" ) ) );
        list.add( new BooleanField( StorePermanentlyResultAction.KEY_ADD_FILENAMES, "",
                                    TaskPlannerMessages.getMessage( "resultaction.store.label.add.names" ) ) );
        list.add( new BooleanField( StorePermanentlyResultAction.KEY_PUBLISH, "",
                                    TaskPlannerMessages.getMessage( "resultaction.store.label.publish" ) ) );

        return new ResultActionInfo( "result.pdfc.permanently", name, description, image,
                                     "taskplanner.action.store", list );
    }

    /**
     * Validate title field.
     * 
     * @param definition the definition
     * @param context GUID context
     * @throws ValidationException problems was detected
     */
    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID context ) throws ValidationException
    {
        String title = definition.getProperty( StorePermanentlyResultAction.KEY_TITLE );

        // A title of only spaces, for example "   ", trims to empty and fails. The other fields
        // are not checked, and a missing checkbox value simply counts as off.
        if( title == null || title.trim().isEmpty() )
        {
            throw new ValidationException( TaskPlannerMessages.getMessage( "resultaction.store.error.title" ) );
        }
    }

    @Override
    protected StorePermanentlyResultAction createInstanceFrom( @Nonnull ResultActionDefinition definition )
    {
        return new StorePermanentlyResultAction( definition );
    }

    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
    {
        List<SummaryEntry> entries = new ArrayList<>();
        // Only title and publish are shown; the date and file-name options do not appear in the
        // summary.
        entries.add( new SummaryEntry( TaskPlannerMessages.getMessage( "resultaction.store.label.title" ),
                                       definition.getProperty( StorePermanentlyResultAction.KEY_TITLE ) ) );
        entries.add( new SummaryEntry( TaskPlannerMessages.getMessage( "resultaction.store.label.publish" ),
                                       TaskPlannerMessages.toYesNo( definition.getProperty( StorePermanentlyResultAction.KEY_PUBLISH ) ) ) );
        return new SummaryInfo( entries );
    }
}
