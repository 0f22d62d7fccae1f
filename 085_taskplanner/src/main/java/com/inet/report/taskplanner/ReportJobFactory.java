/*
 * Describes the report job for the task planner and keeps its stored settings consistent.
 * getInformation builds the dialog fields, whose visibility depends on the chosen export format
 * and on other select fields. It also builds the flow-chart keys, which include the stored prompts
 * of the task's report jobs. updateValues runs with a changed definition: it first migrates stored
 * prompt values whose version is below 2. Otherwise it rebuilds the prompt list from the newly
 * chosen report and records that report in "reports.old", so the next call with the same report
 * returns null. Validation, summaries, result flavors and condition formulas all read these same
 * property keys.
 */
package com.inet.report.taskplanner;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.ReportException;
import com.inet.report.prompt.Prompt;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.ColorField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FileField;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory to create {@link ReportJob}s.
 */
@PublicApi
public class ReportJobFactory extends JobFactory<ReportJob> {

    /**
     * Extension name handed to the superclass; getInformation matches it against each job
     * definition's extension name to find the report jobs within a task.
     */
    public static final String EXTENSION = "report";

    /**
     * Property key under which a job definition keeps its prompts as a JSON array of
     * PromptDescription objects, read and written by getInformation, updateValues and
     * migratePromptValues.
     */
    public static final String PROMPTS = "prompts";

    /**
     * Default constructor.
     */
    public ReportJobFactory() {
        super(EXTENSION);
    }

    /**
     * Returns a {@link JobInfo} object containing information about the ReportJob.
     * 
     * @param task the GUID of the task, can be null
     * @return the {@link JobInfo} object.
     */
    @Override
    public JobInfo getInformation(@Nullable GUID task) {
        // Loaded from the classpath; getResource yields null if the image is absent, and that null
        // is passed on to JobInfo unchanged.
        URL icon = getClass().getResource("/com/inet/report/taskplanner/reporting_32.png");
        List<Field> fields = new ArrayList<>();

        // Not tied to any other field; its default is "pdf" because addSelectFieldWithKeys takes
        // the first option as the value. Most fields below are shown only for one or two of these
        // formats.
        SelectField export_fmt = addSelectField(fields, "export_fmt", null, "pdf", "htm", "txt", "rtf", "java", "xlsx", "ods", "csv", "jpg", "png", "svg", "ps3", "xml", "email");
        // Flagged to update values on change; updateValues compares the stored "reports" property
        // with "reports.old" to decide whether the prompt list must be rebuilt.
        FileField fileField = new FileField("reports", ReportJob.messages.getMsg("reportfile"));
        fileField.setProtocols(FileField.getAllAvailableProtocols());
        List<String> filter = new ArrayList<>();
        filter.add("*.rpt");
        filter.add("*.*");
        fileField.setFilter(filter);
        fileField.setUpdateValuesOnChange(true);
        fields.add(fileField);

        // add fields
        addSelectFieldIf(fields, "navview", export_fmt, "pdf", "none", "bookmarks", "pages");
        addSelectFieldIf(fields, "pdftags", export_fmt, "pdf", "false", "true");
        // Its selected value drives the two password fields that follow, which are visible only
        // for "encrypted".
        SelectField pdf_select = addSelectFieldIf(fields, "pdf_extended", export_fmt, "pdf", "none", "pdfa", "fastwebview", "encrypted");
        addPasswordFieldIf(fields, "upass", pdf_select, "encrypted");
        addPasswordFieldIf(fields, "opass", pdf_select, "encrypted");
        addSelectFieldIf(fields, "layout", export_fmt, "htm", "multipage", "single", "concat");
        // A list holding one visible-equals condition per format, txt and csv, is shared by the
        // newline and encoding fields; the same pattern follows for xlsx/ods and jpg/png.
        List<FieldCondition> listTxtOrCSV = Arrays.asList(FieldCondition.visible(export_fmt, FieldCondition.OP.equals, "txt"), FieldCondition.visible(export_fmt, FieldCondition.OP.equals, "csv"));
        addSelectFieldIf(fields, "csv_type", export_fmt, "csv", "dataAndLabels", "dataOnly", "dataOnlyColumnnames");
        addTextFieldIf(fields, "quotechar", export_fmt, "csv", "\"");
        addSelectField(fields, "newline", listTxtOrCSV, "windows", "macos", "unix");
        addTextField(fields, "encoding", listTxtOrCSV, "UTF-8");
        // Built from explicit LocalizedKeys rather than strings so the tab option can store the
        // key "\t" while its label comes from the "tab" message; "other" and "fix" each reveal one
        // extra text field.
        SelectField delType = addSelectFieldWithKeysIf(fields, "delimiter_type", export_fmt, "csv", new ArrayList<LocalizedKey>() {
            {
                add(createLocalizedKey(","));
                add(createLocalizedKey(";"));
                add(createLocalizedKeyWithMessage("\t", "tab"));
                add(createLocalizedKey("other"));
                add(createLocalizedKey("fix"));
            }
        });
        // delimiter defaults to "," and is shown only for delimiter type "other"; colswidth is
        // shown only for "fix" and has no default.
        addTextFieldIf(fields, "delimiter", delType, "other", ",");
        addTextFieldIf(fields, "colswidth", delType, "fix", null);
        // Shown only for txt; choosing "other" reveals the free pagebreak text field.
        SelectField pageTyp = addSelectFieldIf(fields, "pagebreak_type", export_fmt, "txt", "line", "form_feed", "other");
        addTextFieldIf(fields, "pagebreak", pageTyp, "other", null);
        // The boolean default is stored as the string "false", like every other default passed to
        // these helpers.
        addBooleanFieldIf(fields, "editable", export_fmt, "rtf", "false");
        List<FieldCondition> listXlsxOrOds = Arrays.asList(FieldCondition.visible(export_fmt, FieldCondition.OP.equals, "xlsx"), FieldCondition.visible(export_fmt, FieldCondition.OP.equals, "ods"));
        addBooleanField(fields, "celltruncate", listXlsxOrOds, "true");
        addSelectField(fields, "celldistribution", listXlsxOrOds, "staticlayout", "oneline", "linebreak", "multicells", "mergecells", "singlecell");
        addBooleanField(fields, "firstgroupassheets", listXlsxOrOds, "false");
        ArrayList<LocalizedKey> groupLevels = new ArrayList<>();
        // Group levels 0 through 7 use the digit as both key and label, skipping the message
        // lookup; the default is "0" because it is the first entry.
        for (String s : new String[] {"0", "1", "2", "3", "4", "5", "6", "7"}) {
            groupLevels.add(new LocalizedKey(s, s));
        }
        addSelectFieldWithKeys(fields, "grouplevel", listXlsxOrOds, groupLevels);
        List<FieldCondition> listJpgOrPng = Arrays.asList(FieldCondition.visible(export_fmt, FieldCondition.OP.equals, "jpg"), FieldCondition.visible(export_fmt, FieldCondition.OP.equals, "png"));
        addColorField(fields, "background", listJpgOrPng, "#FFFFFF");
        SelectField zoom_type = addSelectField(fields, "zoom_type", listJpgOrPng, "zoom", "width", "height");
        // Only one of zoom, width and height is shown at a time, chosen by zoom_type; only zoom
        // has a default value.
        addTextFieldIf(fields, "zoom", zoom_type, "zoom", "100%");
        addTextFieldIf(fields, "width", zoom_type, "width", null);
        addTextFieldIf(fields, "height", zoom_type, "height", null);

        // Unconditional text field with no default; the condition fields below reuse the key
        // "formula", but they live in a separate list.
        addTextField(fields, "formula", null, null);

        // The initial value "[]" is an empty JSON array, the same fallback used wherever the
        // stored prompts are parsed.
        PromptsField prompts = new PromptsField(PROMPTS, null);
        prompts.setValue("[]");
        fields.add(prompts);

        // Fields for the job condition: the template select defaults to "notEmptyReport", and its
        // formula field is shown only when the template is "formula"; getConditionFormula and
        // getSummary read these same keys.
        ArrayList<Field> conditionsFields = new ArrayList<>();
        SelectField formulaSelect = addSelectField(conditionsFields, "template", null, "notEmptyReport", "emptyReport", "formula");
        addTextFieldIf(conditionsFields, "formula", formulaSelect, "formula", null);

        // add data for the FlowChart
        List<String> flowChartKey = new ArrayList<>();
        // Fixed keys offered to the flow chart; prompt keys are appended below when a task is
        // given.
        flowChartKey.add("report.path");
        flowChartKey.add("report.title");
        flowChartKey.add("report.pages");
        flowChartKey.add("report.formula");

        // Only for an existing task: for every job in it with this extension, each stored prompt
        // adds a key, e.g. a prompt with key Year gives "prompt.Year". Two report jobs sharing a
        // prompt key add it twice, since a list is used.
        if (task != null) {
            TaskDefinition taskDefinition = TaskPlanner.getInstance().getTaskDefinition(task);
            if (taskDefinition != null) {
                for (JobDefinition jobDefinition : taskDefinition.getJobs()) {
                    if (EXTENSION.equals(jobDefinition.getExtensionName())) {
                        // get prompts from JobDefinition
                        String promptList = (String)jobDefinition.getProperties().getOrDefault(PROMPTS, "[]");
                        // create Objects from String
                        PromptDescription[] desc = new Json().fromJson(promptList, PromptDescription[].class, new HashMap<>());

                        // add all prompt keys to the dataFlow
                        for (PromptDescription description : desc) {
                            flowChartKey.add("prompt." + description.getKey());
                        }
                    }
                }
            }
        }

        // The condition fields are wrapped in a ConditionInfo, kept apart from the job fields.
        return new JobInfo(getExtensionName(),
                ReportJob.messages.getMsg("job.displayname"),
                ReportJob.messages.getMsg("job.description"),
                icon,
                "taskplanner.job.reporting", new ConditionInfo(conditionsFields), fields, flowChartKey);
    }

    /**
     * Each ...If helper builds a single condition that shows the field only when the selection's
     * value equals conditionValue, then delegates to the list-based variant.
     */
    private static TextField addTextFieldIf(List<Field> fields, String key, Field selection, String conditionValue, String defaultValue) {
        return addTextField(fields, key, Arrays.asList(FieldCondition.visible(selection, FieldCondition.OP.equals, conditionValue)), defaultValue);
    }

    /**
     * The label is looked up in the message bundle under the field's key; a null conditions list
     * and a null default are passed through unchanged.
     */
    private static TextField addTextField(List<Field> fields, String key, List<FieldCondition> conditions, String defaultValue) {
        TextField textField = new TextField(key, ReportJob.messages.getMsg(key));
        textField.setConditions(conditions);
        textField.setValue(defaultValue);
        fields.add(textField);
        return textField;
    }

    private static BooleanField addBooleanFieldIf(List<Field> fields, String key, Field selection, String conditionValue, String defaultValue) {
        return addBooleanField(fields, key, Arrays.asList(FieldCondition.visible(selection, FieldCondition.OP.equals, conditionValue)), defaultValue);
    }

    private static BooleanField addBooleanField(List<Field> fields, String key, List<FieldCondition> conditions, String defaultValue) {
        BooleanField booleanField = new BooleanField(key, ReportJob.messages.getMsg(key));
        booleanField.setConditions(conditions);
        booleanField.setValue(defaultValue);
        fields.add(booleanField);
        return booleanField;
    }

    private static ColorField addColorField(List<Field> fields, String key, List<FieldCondition> conditions, String defaultValue) {
        ColorField colorField = new ColorField(key, ReportJob.messages.getMsg(key));
        colorField.setConditions(conditions);
        colorField.setValue(defaultValue);
        fields.add(colorField);
        return colorField;
    }

    /**
     * Unlike the other helpers, no default value is set on the password field.
     */
    private static PasswordField addPasswordFieldIf(List<Field> fields, String key, Field selection, String conditionValue) {
        PasswordField passwordField = new PasswordField(key, ReportJob.messages.getMsg(key));
        FieldCondition fieldCondition = FieldCondition.visible(selection, FieldCondition.OP.equals, conditionValue);
        passwordField.setConditions(Arrays.asList(fieldCondition));
        fields.add(passwordField);
        return passwordField;
    }

    private static SelectField addSelectFieldIf(List<Field> fields, String key, Field selection, String conditionValue, String... options) {
        return addSelectField(fields, key, Arrays.asList(FieldCondition.visible(selection, FieldCondition.OP.equals, conditionValue)), options);
    }

    private static SelectField addSelectFieldWithKeysIf(List<Field> fields, String key, Field selection, String conditionValue, ArrayList<LocalizedKey> options) {
        return addSelectFieldWithKeys(fields, key, Arrays.asList(FieldCondition.visible(selection, FieldCondition.OP.equals, conditionValue)), options);
    }

    /**
     * Each option string serves both as the stored key and as the message key for its label.
     */
    private static SelectField addSelectField(List<Field> fields, String key, List<FieldCondition> conditions, String... options) {
        ArrayList<LocalizedKey> arrayList = new ArrayList<>();
        for (String s : options) {
            arrayList.add(createLocalizedKey(s));
        }
        return addSelectFieldWithKeys(fields, key, conditions, arrayList);
    }

    private static SelectField addSelectFieldWithKeys(List<Field> fields,
            String key,
            List<FieldCondition> conditions,
            ArrayList<LocalizedKey> options) {
        // The first option becomes the default value, so option order matters; an empty list would
        // make get(0) throw IndexOutOfBoundsException.
        SelectField selectField = new SelectField(key, ReportJob.messages.getMsg(key), options);
        selectField.setConditions(conditions);
        selectField.setValue(options.get(0).getKey());
        fields.add(selectField);
        return selectField;
    }

    /**
     * Update values
     *
     * @param newDefinition the jobDefinition with the new values.
     * @param oldDefinition the jobDefinition with the old values.
     * @param seriesDefinition the assigned series definition to the job definition.
     * @param taskId the taskId.
     * @return the updated values as a Map to update the dialog. Return null to not do an update.
     */
    @Override
    public Map<String, String> updateValues(JobDefinition newDefinition, JobDefinition oldDefinition, SeriesDefinition seriesDefinition, GUID taskId) {
        // The old definition supplies "reports.old", the version and the stored prompts; the new
        // definition supplies the chosen report. The new definition is used alone when there is no old one.
        JobDefinition definitionToUse = newDefinition;
        // Without an old definition, the new one serves both roles, so "reports.old" and "version"
        // are then read from the new definition itself.
        Map<String, String> oldProperties = (oldDefinition != null ? oldDefinition : newDefinition).getProperties();
        String reports = newDefinition.getProperties().getOrDefault("reports" ,"");
        String oldReports = oldProperties.getOrDefault("reports.old" ,"");
        // A missing version counts as 1; the parseInt below throws NumberFormatException for a
        // non-numeric value.
        String version = oldProperties.getOrDefault("version" ,"1");

        // Definitions that already had a report but are below version 2 only get migrated. For
        // example, version "1" with a non-empty "reports.old" returns version "2", plus the
        // rewritten prompts if any changed, and the prompt list is not rebuilt on this call.
        if (!oldReports.isEmpty() && Integer.parseInt(version) < 2) {
            Map<String, String> values = new HashMap<>();
            migratePromptValues(oldProperties, values);
            values.put("version", "2");
            return values;
        }

        // When no report has been chosen yet, both values are "" and no update happens either.
        if (Objects.equals(reports, oldReports)) {
            // The report has not changed.
            // No update to the prompts needed.
            return null;
        }

        // Reading the old prompt values
        Map<String, String> oldValues = new HashMap<>();

        // Series keys decide which prompts get a placeholder. Cached keys are preferred, otherwise
        // the series factory registered under the series' extension name computes them. An
        // IllegalStateException leaves keys null, so no placeholders are inserted.
        Set<String> keys = null;
        if (seriesDefinition != null) {
            try {
                keys = seriesDefinition.getCachedKeys();
                if (keys == null) {
                    SeriesFactory seriesFactory = ServerPluginManager.getInstance().getSingleInstanceByName(SeriesFactory.class, seriesDefinition.getExtensionName(), false);
                    keys = seriesFactory.getKeys(seriesDefinition);
                }
            } catch (IllegalStateException e) {
                // no keys
            }
        }

        // Old prompt values are indexed by prompt key so they carry over to new prompts of the
        // same name; a later duplicate key overwrites an earlier one.
        String promptList = (String)oldProperties.getOrDefault(PROMPTS, "[]");
        PromptDescription[] desc = new Json().fromJson(promptList, PromptDescription[].class, new HashMap<>());
        for (PromptDescription description : desc) {
            oldValues.put(description.getKey(), description.getValue());
        }

        // Version "2" is returned even if reading the report fails below.
        Map<String, String> values = new HashMap<>();
        values.put("version", "2");

        try {
            // This changes the definition object the caller passed in: its stored prompts are
            // removed before a ReportJob is built from it, so the new list starts from the
            // report's own prompts.
            definitionToUse.removeProperty(PROMPTS);
            ReportJob finalReportJob = new ReportJob(definitionToUse, false);
            Prompt[] prompts = finalReportJob.getPrompts();

            // Adjust the old values to the new prompts
            List<PromptDescription> promptDescriptions = new ArrayList<>();
            // Value precedence for each kept prompt: the old stored value for that name, else the
            // placeholder "{name}" for a series key, else the report's own value, with null turned
            // into "". Example: a type-11 prompt Country that is a series key and has no old value
            // becomes "'{Country}'".
            for (Prompt prompt : prompts) {
                if (newProperty(prompts, prompt)) {
                    continue;
                }
                String value = prompt.getValue();
                if (oldValues.containsKey(prompt.getName())) {
                    value = oldValues.get(prompt.getName());
                } else if (keys != null && keys.contains(prompt.getName())) {
                    value = "{" + prompt.getName() + "}";
                    // string prompts need a quoted value
                    if (prompt.getValueType() == 11) {
                        value = "'" + PromptsField.escapeQuotes(value) + "'";
                    }
                }
                if (value == null) {
                    value = "";
                }
                PromptDescription promptDescription = new PromptDescription(prompt.getName(), prompt.getDisplayName(), prompt.getValueType(), value);
                promptDescriptions.add(promptDescription);
            }
            // Recording the current report as "reports.old" makes the next call with the same
            // report return null at the equality check.
            values.put(PROMPTS, new Json().toJson(promptDescriptions));
            values.put("reports.old", reports);
            values.put("report.title", finalReportJob.computeTitle());
        } catch (ReportException e) {
            // can not read prompts => ignore
        }
        // If the report cannot be read, the returned map holds only "version" set to "2".
        return values;
    }

    /**
     * Rewrites stored prompt values to the version-2 form; the whole list is written to
     * promptChanges only if at least one value changed.
     */
    private static void migratePromptValues(Map<String, String> oldProperties, Map<String, String> promptChanges) {
        boolean changed = false;
        String promptList = oldProperties.getOrDefault(PROMPTS, "[]");
        PromptDescription[] desc = new Json().fromJson(promptList, PromptDescription[].class, new HashMap<>());
        for (int i = 0; i < desc.length; i++) {
            PromptDescription description = desc[i];
            String value = description.getValue();
            if (value != null) {
                if (description.getType() == 11) {
                    // For type 11, a bracketed list has its double quotes turned into single
                    // quotes, e.g. ["a","b"] becomes ['a','b']. A value with neither a leading nor
                    // a trailing single quote is escaped and quoted, e.g. it's becomes 'it''s'. A
                    // value with a quote at only one end is left alone.
                    if (value.startsWith("[") && value.endsWith("]")) {
                        description.setValue(value.replace('"', '\''));
                        changed = true;
                    } else if (!value.startsWith("'") && !value.endsWith("'")) {
                        value = PromptsField.escapeQuotes(value);
                        description.setValue("'" + value + "'");
                        changed = true;
                    }
                } else {
                    // Other types lose a leading "formula:" prefix, matched case-insensitively;
                    // substring(8) skips exactly its eight characters, e.g. "FORMULA:Year(Today)"
                    // becomes "Year(Today)".
                    if (value.toLowerCase().startsWith("formula:")) {
                        description.setValue(value.substring(8));
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            promptChanges.put(PROMPTS, new Json().toJson(desc));
        }
    }

    /**
     * Checks whether the prompt is left out of the job's prompts: unused prompts and non-editable prompts with a
     * single default value that no other prompt uses as cascading parent.
     *
     * @param availablePrompts the available prompts from the report
     * @param prompt the prompt to inspect
     * @return true if the prompt is left out
     */
    private static boolean newProperty(Prompt[] availablePrompts, Prompt prompt) {
        if (prompt.isNotUsed()) {
            return true;
        }
        String[] defaultValues = prompt.getDefaultValues();
        // Editable prompts, prompts with no default or more than one default, and prompts that
        // have a cascading parent all end up returning false and are kept.
        if (!prompt.isEditable() && defaultValues != null && defaultValues.length == 1 && StringFunctions.isEmpty(prompt.getCascadingParent())) {
            boolean isNewProperty = true;
            String key = prompt.getName();
            for (Prompt availableType : availablePrompts) {
                if (key.equals(availableType.getCascadingParent())) {
                    isNewProperty = false;
                    break;
                }
            }
            return isNewProperty;
        }
        return false;
    }

    /**
     * Option labels come from the message bundle under the same key as the stored option value.
     */
    private static LocalizedKey createLocalizedKey(String key) {
        return new LocalizedKey(key, ReportJob.messages.getMsg(key));
    }

    private static LocalizedKey createLocalizedKeyWithMessage(String key, String message) {
        return new LocalizedKey(key, ReportJob.messages.getMsg(message));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(JobDefinition definition, GUID taskId) throws ValidationException {
        // Validation builds a ReportJob with the flag true, while createInstanceFrom and
        // updateValues pass false; validateCondition does exactly the same as this method.
        new ReportJob(definition, true).validate2();
    }

    public void validateCondition(JobDefinition definition) throws ValidationException {
        new ReportJob(definition, true).validate2();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ReportJob createInstanceFrom(JobDefinition definition, GUID task) {
        return new ReportJob(definition, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobSummaryInfo getSummary(@Nonnull JobDefinition jobDefinition) {
        // Export format, report path and title each appear only when non-empty; the format is
        // shown through its message, the path and title as stored.
        List<SummaryEntry> entries = new ArrayList<>();

        Map<String, String> properties = jobDefinition.getProperties();
        String export_fmt = properties.get("export_fmt");
        if (!StringFunctions.isEmpty(export_fmt)) {
            entries.add(new SummaryEntry(ReportJob.messages.getMsg("export_fmt"), ReportJob.messages.getMsg(export_fmt)));
        }

        String reports = properties.get("reports");
        if (!StringFunctions.isEmpty(reports)) {
            entries.add(new SummaryEntry(ReportJob.messages.getMsg("reportfile"), reports));
        }

        String title = properties.get("report.title");
        if (!StringFunctions.isEmpty(title)) {
            entries.add(new SummaryEntry(ReportJob.messages.getMsg("report.title"), title));
        }

        List<SummaryEntry> conditionSummary = null;
        ConditionDefinition condition = jobDefinition.getCondition();
        if (condition != null) {
            String formula = null;
            String template = condition.getProperties().get("template");
            if (!StringFunctions.isEmpty(template)) {
                // The two fixed templates show localized text rather than the RecordCount formula.
                // Any other template goes through getConditionFormula, which yields text only for
                // "formula" with a non-empty formula. A null result leaves the condition summary
                // null.
                switch (template) {
                case "notEmptyReport":
                    formula = ReportJob.messages.getMsg("notEmptyReport");
                    break;
                case "emptyReport":
                    formula = ReportJob.messages.getMsg("emptyReport");
                    break;
                default:
                    formula = getConditionFormula(condition.getProperties());
                    break;
                }
            }
            if (formula != null) {
                conditionSummary = new ArrayList<>();
                conditionSummary.add(new SummaryEntry(ReportJob.messages.getMsg("condition"), formula));
            }
        }

        return new JobSummaryInfo(entries, conditionSummary);
    }

    /**
     * "java" gives PRINT, and "txt" or "email" give FILE and TEXT. "htm" gives FILE and TEXT only
     * when a layout is stored. Any other or missing format gives FILE alone.
     */
    public List<ResultFlavor> getResultFlavors(JobDefinition jobDefinition) {
        String export = jobDefinition.getProperty("export_fmt");
        if (export == null) {
            return Arrays.asList(ResultFlavor.FILE);
        }
        switch (export) {
        case "htm":
            String layout = jobDefinition.getProperty("layout");
            if (!StringFunctions.isEmpty(layout)) {
                return Arrays.asList(ResultFlavor.FILE, ResultFlavor.TEXT);
            }
            break;
        case "java":
            return Arrays.asList(ResultFlavor.PRINT);
        case "txt":
        case "email":
            return Arrays.asList(ResultFlavor.FILE, ResultFlavor.TEXT);
        default:
            break;
        }
        return Arrays.asList(ResultFlavor.FILE);
    }

    /**
     * Computes the formula of the task condition based on the current configuration of the template.
     * 
     * @param properties properties of the condition.
     * @return the formula which is defined by the template, or null if none is defined.
     */
    @Nullable
    static String getConditionFormula(@Nullable Map<String, String> properties) {
        // "notEmptyReport" maps to "RecordCount > 0" and "emptyReport" to "RecordCount = 0";
        // "formula" returns the user's formula. Null properties, an empty or unknown template, or
        // an empty formula all give null.
        if (properties == null) {
            return null;
        }
        String template = properties.get("template");
        if (StringFunctions.isEmpty(template)) {
            return null;
        }
        switch (template) {
            case "notEmptyReport":
                return "RecordCount > 0";
            case "emptyReport":
                return "RecordCount = 0";
            case "formula":
                String formula = properties.get("formula");
                if (!StringFunctions.isEmpty(formula)) {
                    return formula;
                }
                break;
        }
        return null;
    }

}
