/*
 * Describes the single-comparison job to the task planner and builds its instances. getInformation
 * assembles the form, the difference-threshold condition field and the placeholders. The form
 * holds profile selection, two document fields, the export format and the export options tied to
 * that format. createInstanceFrom turns a saved definition into a SingleComparisonJob, which reads
 * the same property keys these fields use.
 */
package com.inet.pdfc.taskplanner.job;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.taskplanner.utils.TaskPlannerMessages;
import com.inet.taskplanner.server.api.field.FileField;
import com.inet.taskplanner.server.api.field.GroupField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * JobFactory that creates jobs that compares two documents and create pdfs, reports and so on from it.
 */
public class SingleComparisonJobFactory extends ComparisonJobFactory
{

    public SingleComparisonJobFactory()
    {
        // The extension name that task planner definitions use to refer to this job type.
        super( "job.pdfc.comparison" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobInfo getInformation( GUID id )
    {
        URL urlIcon = getClass().getResource( "/com/inet/pdfc/taskplanner/pdfc_32.png" );

        List options = new ArrayList<>();
        // Unlike the other helpers, createSelectProfile adds its field to the list itself instead
        // of returning it.
        createSelectProfile( options );
        options.add( createFileField( "comparison.document1", "document1" ) );
        options.add( createFileField( "comparison.document2", "document2" ) );
        options.add( new GroupField( "", TaskPlannerMessages.getMessage( "export.options" ) ) );

        SelectField exportField = createExportField();
        options.add( exportField );
        // The export-dependent options are built against exportField, which is why it is created
        // and added before them.
        createExportOptions( exportField, options );

        options.add( createSelectReportFormat( exportField ) );
        options.add( createBtnCollapsePages( exportField, false ) );
        options.add( createBtnDetailedReport( exportField ) );
        options.add( createBtnAppendSettings( exportField ) );

        List conditionOptions = new ArrayList<>();
        conditionOptions.add( new TextField( "comparison.differences", TaskPlannerMessages.getMessage( "condition.differences" ) ) );
        // These keys match the properties map that SingleComparisonJob.run returns, so the
        // placeholders are filled from a finished comparison.
        List placeholders = createPlaceholders( "comparison.document1", "comparison.document2", "comparison.differences", "comparison.id" );
        return new JobInfo( getExtensionName(), TaskPlannerMessages.getMessage( "job.single.displayname" ), TaskPlannerMessages.getMessage( "job.single.description" ), urlIcon,
                            "taskplanner.job.comparesingle",
                            new ConditionInfo( conditionOptions ), options, placeholders );
    }

    /**
     * The filter list starts with "*.*" and then has one pattern per supported extension, sorted
     * and de-duplicated by the TreeSet; for extensions pdf, docx and pdf it becomes "*.*",
     * "*.docx", "*.pdf".
     */
    private FileField createFileField( String id, String label )
    {
        FileField field = new FileField( id, TaskPlannerMessages.getMessage( label ) );
        field.setProtocols( FileField.getAllAvailableProtocols() );
        List<String> fileFilter = new ArrayList<>();
        fileFilter.add( "*.*" );
        for( String fe : new TreeSet<>( DocumentReader.getInstance().getSupportedFileExtensions() ) )
        {
            fileFilter.add( "*." + fe );
        }
        field.setFilter( fileFilter );
        // The hint tells the user whether a local path is accepted in addition to a URL.
        field.setPlaceholder( TaskPlannerMessages.getMessage( "placeholder." + (AbstractComparisonJob.hasFileOrDriveAccess() ? "urlOrPath" : "url") ) );
        return field;
    }

    @Override
    protected AbstractComparisonJob createInstanceFrom( JobDefinition def, GUID id )
    {
        return new SingleComparisonJob( def );
    }
}
