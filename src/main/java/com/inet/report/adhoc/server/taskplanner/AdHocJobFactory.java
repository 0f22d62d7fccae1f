/*
 * Registers ad hoc report export jobs with the task planner. buildJobInfo describes the settings
 * form: an export format select, a file path picker and an empty/non-empty report condition.
 * validateAdHocDefinition checks a saved definition, createAdHocJob turns it into an
 * AdHocReportJob, and getJobSummary shows the chosen settings. The overridden framework hooks
 * getInformation, validate, createInstanceFrom and getSummary only delegate to these methods. The
 * property keys "job.adhoc.path", "job.adhoc.format" and "job.adhoc.condition" link the form
 * fields to what validation, job creation and the summary read back. The pseudo format "AdHocHTML"
 * is not among the collected export formats, so each of these places handles it separately.
 */
package com.inet.report.adhoc.server.taskplanner;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.webgui.AdHocModule;
import com.inet.report.exportwebui.api.ExportReportHandlerBase;
import com.inet.report.exportwebui.data.ExportFormatDescription;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.FileField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.fileservice.FileServiceForTaskPlanner;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Job factory for ad hoc report jobs.
 */
@SuppressWarnings("javadoc")
public class AdHocJobFactory extends JobFactory<AdHocReportJob>
{

    /**
     * Shared with CachedReportResult, which logs cache deletion failures through it.
     */
    @Nonnull
    public static final Logger logger = LogManager.getLogger("Task Planner");

    /**
     * Create a new instance.
     */
    public AdHocJobFactory()
    {
        // "adhoc" is the factory's job id and matches the id passed to JobInfo in buildJobInfo.
        super("adhoc");
    }

    /**
     * Reads the path and format exactly as stored, without checking them again, and the session is
     * not used; validation is expected to have happened in validateAdHocDefinition.
     */
    protected AdHocReportJob createAdHocJob(@Nonnull JobDefinition definition, @Nullable GUID session)
    {
        String path = definition.getProperty("job.adhoc.path");
        String exportType = definition.getProperty("job.adhoc.format");
        // The definition's condition is passed to the job as is, so the job receives whichever
        // condition value was selected in the form.
        return new AdHocReportJob(path, exportType, definition.getCondition());
    }

    @Override
    public List<ResultFlavor> getResultFlavors(JobDefinition jobDefinition)
    {
        // Jobs of this factory declare only file results, even though both result classes can also
        // offer text.
        return Arrays.asList(ResultFlavor.FILE);
    }

    @Override
    protected void validateCondition(@Nonnull JobDefinition definition) throws ValidationException
    {
        // nothing specific
    }

    public JobInfo buildJobInfo(@Nullable GUID session)
    {
        String name = AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.name");
        String description = AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.description");
        URL icon = getClass().getResource("/com/inet/report/adhoc/server/taskplanner/adhoc_32.png");
        String settingsJsif = "taskplanner.job.adhoc";

        // Raw list because it holds both a SelectField and a FileField, which JobInfo takes as one
        // field list.
        List fieldInfos = new ArrayList<>();
        List<String> initialFields = new ArrayList<>();
        initialFields.add("adhoc.reportname");

        List<LocalizedKey> formats = new ArrayList<>(ExportReportHandlerBase.collectExportFormats());
        // Formats with an empty key are dropped, so the select never offers a value that
        // validateAdHocDefinition would reject as missing.
        formats.removeIf(e -> e.getKey().isEmpty());
        // AdHocHTML is inserted at index 1, so it appears second, right after the first collected
        // format.
        formats.add(1, new LocalizedKey("AdHocHTML", RendererHelper.messages.getMsg("export.adHocHTML")));
        SelectField formatField = new SelectField("job.adhoc.format",
                                                  AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.format"),
                                                  formats);
        if (!formats.isEmpty())
        {
            // The first entry becomes the preselected format, so a new job defaults to the first
            // collected export format rather than AdHocHTML.
            formatField.setValue(formats.get(0).getKey());
        }
        fieldInfos.add(formatField);

        FileField pathField = new FileField("job.adhoc.path",
                                            AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.path"));
        // The path may use any protocol that an installed task planner file service supports.
        pathField.setProtocols(FileServiceForTaskPlanner.getAllAvailableProtocols());
        List<String> filters = new ArrayList<>();
        filters.add("*.adhoc");
        filters.add("*.*");
        // "*.adhoc" comes first, so ad hoc files are the default filter, with "*.*" as the
        // fallback for any file.
        pathField.setFilter(filters);
        fieldInfos.add(pathField);

        List<LocalizedKey> options = new ArrayList<>();
        options.add(new LocalizedKey("job.adhoc.condition.notEmptyReport",
                                     AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.condition.notEmptyReport")));
        options.add(new LocalizedKey("job.adhoc.condition.emptyReport",
                                     AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.condition.emptyReport")));
        SelectField conditionField = new SelectField("job.adhoc.condition",
                                                     AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.condition"),
                                                     options);
        // The condition select is not made dependent on other field values.
        conditionField.setConditions(null);
        // New jobs default to the not-empty-report condition.
        conditionField.setValue("job.adhoc.condition.notEmptyReport");

        // The condition field goes into ConditionInfo instead of fieldInfos, so its value is
        // stored in the definition's ConditionDefinition, which is where getJobSummary reads it.
        ConditionInfo conditionInfo = new ConditionInfo(List.of(conditionField));

        return new JobInfo("adhoc", name, description, icon, settingsJsif, conditionInfo, fieldInfos, initialFields);
    }

    /**
     * Checks in a fixed order and throws on the first problem. The path must be non-empty, and a
     * concrete path must parse as an AdHocReport with pages. The format must then be non-empty and
     * either "AdHocHTML" or a key of a collected export format. A definition missing both path and
     * format therefore reports only the missing path.
     */
    protected void validateAdHocDefinition(@Nonnull JobDefinition definition, @Nullable GUID session)
                                                                                                      throws ValidationException
    {
        String path = definition.getProperty("job.adhoc.path");
        if (StringFunctions.isEmpty(path))
        {
            throw new ValidationException(new String[]{
                                                       AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.path.missing") });
        }
        else if (!hasPlaceholderSet(path, session))
        {
            // This is reached only when hasPlaceholderSet returns false, so a path with
            // placeholders skips every file check. When no file service handles the path's
            // protocol, the file is not checked either.
            FileServiceForTaskPlanner fileService = FileServiceForTaskPlanner.getServiceFor(path);
            if (fileService != null)
            {
                // validateFilePath may throw a ValidationException of its own before anything is
                // read.
                fileService.validateFilePath(path);
                try (InputStream file = fileService.readFile(path))
                {
                    if (file == null)
                    {
                        // A null stream from readFile is treated as a missing file.
                        throw new ValidationException(new String[]{
                                                                   AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.path.fileDoesNotExist") });
                    }
                    // The file is parsed as JSON. A document without pages, for example an
                    // unrelated JSON file, is rejected below as invalid.
                    AdHocReport report = new Json().fromJson(file, AdHocReport.class);
                    if (report.getPages() == null)
                    {
                        throw new ValidationException(new String[]{
                                                                   AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.path.invalidFile") });
                    }
                }
                catch (ValidationException e)
                {
                    // Rethrown so that the specific messages above are not replaced by the generic
                    // invalid-file message of the next catch.
                    throw e;
                }
                catch (Exception e)
                {
                    // Any other failure, such as an I/O error or JSON that cannot be parsed,
                    // becomes the invalid-file message.
                    throw new ValidationException(new String[]{
                                                               AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.path.invalidFile") });
                }
            }
        }

        String exportFormat = definition.getProperty("job.adhoc.format");
        if (StringFunctions.isEmpty(exportFormat))
        {
            throw new ValidationException(new String[]{
                                                       AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.format.missing") });
        }
        else if (!"AdHocHTML".equals(exportFormat) && ExportReportHandlerBase.collectExportFormats().stream()
                                                                             .noneMatch(e -> exportFormat.equals(e.getKey())))
        {
            // For example, "AdHocHTML" passes without a lookup, while a key such as "pdf" passes
            // only if a collected export format has exactly that key.
            throw new ValidationException(new String[]{
                                                       AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.format.unsupported") });
        }
    }

    /**
     * Builds label/value pairs for the format and the path. The format key is replaced by its
     * display name when one is found. A condition section is added only for the two known
     * condition values.
     */
    public JobSummaryInfo getJobSummary(@Nonnull JobDefinition definition)
    {
        List<SummaryEntry> job = new ArrayList<>();

        String exportFormat = definition.getProperty("job.adhoc.format");
        if (!StringFunctions.isEmpty(exportFormat))
        {
            if (exportFormat.equals("AdHocHTML"))
            {
                // AdHocHTML gets the same localized label that buildJobInfo shows in the select.
                exportFormat = RendererHelper.messages.getMsg("export.adHocHTML");
            }
            else
            {
                // The first collected format with a matching key supplies the display name. An
                // unknown key stays shown as the raw key, and an empty or null format is shown as
                // is.
                for (ExportFormatDescription description : ExportReportHandlerBase.collectExportFormats())
                {
                    if (exportFormat.equals(description.getKey()))
                    {
                        exportFormat = description.getDisplayName();
                        break;
                    }
                }
            }
        }
        job.add(new SummaryEntry(AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.format"), exportFormat));

        String path = definition.getProperty("job.adhoc.path");
        // The path is shown unresolved, including any placeholders.
        job.add(new SummaryEntry(AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.path"), path));

        // Stays null when there is no condition definition or the stored value is not one of the
        // two known keys. In that case the summary has no condition part.
        List<SummaryEntry> condition = null;
        ConditionDefinition conditionDefinition = definition.getCondition();
        if (conditionDefinition != null)
        {
            String selectedCondition = conditionDefinition.getProperty("job.adhoc.condition");
            if ("job.adhoc.condition.notEmptyReport".equals(selectedCondition)
                || "job.adhoc.condition.emptyReport".equals(selectedCondition))
            {
                condition = new ArrayList<>();
                // The selected key doubles as the message key for its label, matching the keys
                // used for the options in buildJobInfo.
                condition.add(new SummaryEntry(AdHocServerPlugin.TASKPLANNER_MSG.getMsg("job.adhoc.condition.summary.prefix"),
                                               AdHocServerPlugin.TASKPLANNER_MSG.getMsg(selectedCondition)));
            }
        }

        return new JobSummaryInfo(job, condition);
    }

    @Override
    public boolean isAvailable()
    {
        // Both the ad hoc service permission and at least one usable file service are required.
        // Without the service permission, the file services are not inspected at all.
        if (!SystemPermissionChecker.checkAccess(AdHocModule.servicePermission))
        {
            return false;
        }
        List<FileServiceForTaskPlanner> fileServices = ServerPluginManager.getInstance()
                                                                          .get(FileServiceForTaskPlanner.class);
        // With no registered file services the loop is skipped and the job type is unavailable.
        for (FileServiceForTaskPlanner fileService : fileServices)
        {
            Permission permission = fileService.getRequiredPermission();
            // A file service that requires no permission is usable by anyone. Otherwise the
            // current user must hold its permission, and the first match is enough.
            if (permission == null || SystemPermissionChecker.checkAccess(permission))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public JobSummaryInfo getSummary(@Nonnull JobDefinition definition)
    {
        return getJobSummary(definition);
    }

    @Override
    protected AdHocReportJob createInstanceFrom(@Nonnull JobDefinition definition, @Nullable GUID session)
    {
        return createAdHocJob(definition, session);
    }

    @Override
    protected void validate(@Nonnull JobDefinition definition, @Nullable GUID session) throws ValidationException
    {
        validateAdHocDefinition(definition, session);
    }

    @Override
    public JobInfo getInformation(@Nullable GUID session)
    {
        return buildJobInfo(session);
    }
}
