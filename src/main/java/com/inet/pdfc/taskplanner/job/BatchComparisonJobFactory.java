/*
 * Describes the batch comparison job to the task planner: its extension name, the fields of the
 * job dialog, the differences output parameter and the folder placeholders. createInstanceFrom
 * turns a saved definition into a BatchComparisonJob. Several fields carry visibility conditions
 * on the export format selection, so they appear only for the formats they affect. isAvailable
 * delegates to AbstractComparisonJob's check for file or drive access.
 */
package com.inet.pdfc.taskplanner.job;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.pdfc.taskplanner.utils.TaskPlannerMessages;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FileField;
import com.inet.taskplanner.server.api.field.FolderField;
import com.inet.taskplanner.server.api.field.GroupField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Factory for multiple comparison jobs
 */
@PublicApi
public class BatchComparisonJobFactory extends ComparisonJobFactory {

    /**
     * ComparisonJobBuilder.batchComparison and the plugin's help visibility check both rely on
     * this exact name.
     */
    public static final String EXTENSION_NAME = "job.pdfc.batch";

    /**
     * The two folder keys serve both as definition parameters and as the sources of the job
     * placeholders.
     */
    public static final String KEY_FOLDER1 = "comparison.folder1";

    public static final String KEY_FOLDER2 = "comparison.folder2";

    /**
     * Holds the name of a FileMatcher.FileMatchMode constant; the field defaults to pattern.
     */
    public static final String KEY_MATCH = "files.match";

    public static final String KEY_FAIL_ON_ERROR = "batch.failOnError";

    /**
     * Creates a new JobFactory for batch comparison jobs.
     */
    public BatchComparisonJobFactory() {
        super(EXTENSION_NAME);
    }

    @Override
    public boolean isAvailable() {
        return AbstractComparisonJob.hasFileOrDriveAccess();
    }

    @Override
    public JobInfo getInformation(GUID taskID) {
        // The icon is resolved relative to this class's package; getResource yields null if the
        // image is absent.
        URL icon = getClass().getResource("batch_32.png");

        List uiFields = new ArrayList<>();

        // createSelectProfile appends the profile selector into uiFields itself, so it precedes
        // the folder fields.
        createSelectProfile(uiFields);

        uiFields.add( createFolderField( KEY_FOLDER1, "folder1" ) );
        uiFields.add( createFolderField( KEY_FOLDER2, "folder2" ) );
        uiFields.add( createFileMatchField() );
        uiFields.add( new BooleanField( KEY_FAIL_ON_ERROR, "", TaskPlannerMessages.getMessage( "job.failOnError" )));

        uiFields.add(new GroupField("", TaskPlannerMessages.getMessage("export.options")));

        SelectField comboFormat = createExportField();
        uiFields.add(createExportField());

        // Further export fields are appended into uiFields here, after the export format selector.
        createExportOptions(comboFormat, uiFields);

        // Each of these options receives comboFormat so it can attach visibility conditions to the
        // chosen format, as the two helpers in this class do.
        uiFields.add(createSelectReportFormat(comboFormat));
        uiFields.add(createBtnCollapsePages(comboFormat, false));
        uiFields.add(createPdfNoDiffsField(comboFormat));
        uiFields.add(createBtnShowDiagramsInReport(comboFormat));
        uiFields.add(createBtnDetailedReport(comboFormat));
        uiFields.add(createBtnAppendSettings(comboFormat));

        List outputParameters = new ArrayList<>();
        // Exposes the comparison.differences output value to task conditions.
        outputParameters.add(new TextField("comparison.differences", TaskPlannerMessages.getMessage("condition.differences")));

        List jobPlaceholders = createPlaceholders( KEY_FOLDER1, KEY_FOLDER2);

        // The help key taskplanner.job.comparebatch is the page the plugin's help provider shows
        // or hides depending on isAvailable.
        return new JobInfo(getExtensionName(), TaskPlannerMessages.getMessage("job.batch.displayname"),
                TaskPlannerMessages.getMessage("job.batch.description"),
                icon, "taskplanner.job.comparebatch", new ConditionInfo(outputParameters), uiFields, jobPlaceholders);
    }

    /**
     * Creates the option to show diagrams in the report, visible if the export format "report" is selected.
     *
     * @param comboFormat to check
     * @return edit field
     */
    protected BooleanField createBtnShowDiagramsInReport( SelectField comboFormat) {
        BooleanField btnShowDiagramsInReport = new BooleanField("comparison.showDiagrams", "",
                TaskPlannerMessages.getMessage("export.showDiagrams"));
        List<FieldCondition> fieldConditions = new ArrayList<>();
        // The diagrams option is visible only while the format selection equals the report
        // constant's name.
        fieldConditions.add(FieldCondition.visible(comboFormat, FieldCondition.OP.equals, EXPORT.report.name()));

        btnShowDiagramsInReport.setConditions(fieldConditions);

        return btnShowDiagramsInReport;
    }

    @Nonnull
    protected SelectField createFileMatchField() {
        ArrayList<LocalizedKey> list = new ArrayList<>();
        // Builds one entry per match mode, labelled by the message key match. followed by the
        // mode.
        for( FileMatcher.FileMatchMode m : FileMatcher.FileMatchMode.values() ) {
            list.add( new LocalizedKey( m.name(), TaskPlannerMessages.getMessage( "match." + m ) ) );
        }
        SelectField field = new SelectField( KEY_MATCH, TaskPlannerMessages.getMessage( "export.match" ), list );
        field.setValue( FileMatcher.FileMatchMode.pattern.name() );
        return field;
    }

    private BooleanField createPdfNoDiffsField( SelectField comboFormat ) {
        BooleanField pdfNoDiffs = new BooleanField("comparison.pdffornodiffs", "", TaskPlannerMessages.getMessage("export.pdfForNoDiffs"));
        List<FieldCondition> fieldConditions = new ArrayList<>();
        // Two conditions are attached, one for the pdf format and one for the images format, since
        // this option concerns output files created without differences.
        fieldConditions.add(FieldCondition.visible( comboFormat, FieldCondition.OP.equals, EXPORT.pdf.name()));
        fieldConditions.add(FieldCondition.visible( comboFormat, FieldCondition.OP.equals, EXPORT.images.name()));

        pdfNoDiffs.setConditions(fieldConditions);
        return pdfNoDiffs;
    }

    private FolderField createFolderField( String key, String label ) {
        FolderField field = new FolderField( key, TaskPlannerMessages.getMessage( label ) );
        // Allows every protocol the file field supports, so folders need not be local paths.
        field.setProtocols( FileField.getAllAvailableProtocols() );
        field.setPlaceholder( TaskPlannerMessages.getMessage( "placeholder.folder" ) );
        return field;
    }

    @Override
    protected AbstractComparisonJob createInstanceFrom( JobDefinition definition, GUID taskID ) {
        // Each call builds a new BatchComparisonJob from the definition's stored settings.
        return new BatchComparisonJob( definition );
    }
}
