/*
 * Describes report export jobs to the task planner and keeps stored job definitions in step with
 * the reports they name. getInformation builds the editor form: an output-format select drives
 * which format options are visible, and the form also carries a report file picker, formula and
 * data source fields, a prompt list, a condition form and the result property names. updateValues
 * runs when a definition changes: it upgrades stored prompt values to version 2, or rebuilds the
 * prompt list from the newly chosen report. The validate methods, createInstanceFrom, getSummary
 * and getResultFlavors each read the same property keys that the form writes.
 */
package com.inet.report.taskplanner;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.url.URLPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.ReportException;
import com.inet.report.prompt.Prompt;
import com.inet.report.renderer.doc.CellDistribution;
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
import com.inet.taskplanner.server.api.fileservice.FileServiceForTaskPlanner;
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
 * The factory for {@link ReportJob}.
 */
@PublicApi
public class ReportJobFactory extends JobFactory<ReportJob> {

    /**
     * The extension name of this factory.
     */
    public static final String EXTENSION = "report";

    /**
     * The field with the prompts.
     */
    public static final String PROMPTS = "prompts";

    /**
     * Registers the factory under the extension name "report", which getInformation also compares
     * against each job's extension name when it collects prompt property names.
     */
    public ReportJobFactory() {
        super(EXTENSION);
    }

    /**
     * Fields are appended in display order to one list, and most of them are made visible only for
     * certain values of an earlier select field. The visibility conditions refer to the Field
     * objects themselves, so a parent select must be created before its dependents.
     */
    @Override
    public JobInfo getInformation(@Nullable GUID taskID) {
        /* Get the icon */
        URL icon = getClass().getResource("/com/inet/report/taskplanner/reporting_32.png");

        // Fields are added to this list in the order they will be shown, and a select field's
        // default is the first value it is given.
        List<Field> fields = new ArrayList<>();

        // output format
        SelectField outFormat = addSelectField(fields, "export_fmt", (List<FieldCondition>)null, "pdf", "html", "html.zip", "txt", "docx",
                                               "rtf", "java", "xlsx", "ods", "csv", "json", "jpg", "png", "svg", "ps3",
                                               "xml", "email");

        // report file
        FileField rptfile = new FileField("reports", ReportJob.MSG.getMsg("reportfile"));
        // Accepts every file protocol available at this moment. The filter offers "*.rpt" first
        // and "*.*" as a fallback, and a change of the file triggers updateValues so that the
        // prompts are reloaded.
        rptfile.setProtocols(FileField.getAllAvailableProtocols());
        List<String> acceptingFiles = new ArrayList<>();
        acceptingFiles.add("*.rpt");
        acceptingFiles.add("*.*");
        rptfile.setFilter(acceptingFiles);
        rptfile.setUpdateValuesOnChange(true);
        fields.add(rptfile);

        // format pdf
        addSelectField(fields, "navview", outFormat, "pdf", "none", "bookmarks", "pages");
        addSelectField(fields, "pdftags", outFormat, "pdf", "false", "true");
        SelectField pdfExtended = addSelectField(fields, "pdf_extended", outFormat, "pdf", "none", "pdfa",
                                                 "fastwebview", "encrypted");
        // Both passwords depend on the pdf_extended select rather than on the output format, so
        // they are shown only when the format is pdf and "encrypted" is chosen.
        addPasswordField(fields, "upass", pdfExtended, "encrypted");
        addPasswordField(fields, "opass", pdfExtended, "encrypted");

        // format html
        addSelectField(fields, "layout", outFormat, "html", "multipage", "single", "concat");

        // format html.zip
        addSelectField(fields, "layout", outFormat, "html.zip", "multipage", "single", "concat");

        // format txt and csv
        List<FieldCondition> condTxtCsv = Arrays.asList(FieldCondition.visible(outFormat, FieldCondition.OP.equals,
                                                                               "txt"), FieldCondition.visible(outFormat,
                                                                                                              FieldCondition.OP.equals,
                                                                                                              "csv"));
        // csv
        addSelectField(fields, "csv_type", outFormat, "csv", "dataAndLabels", "dataOnly", "dataOnlyColumnnames");
        // The CSV quote character defaults to a double quote.
        addTextField(fields, "quotechar", outFormat, "csv", "\"");

        // txt, csv
        addSelectField(fields, "newline", condTxtCsv, "windows", "macos", "unix");
        // condTxtCsv holds one visibility condition for "txt" and one for "csv". The newline and
        // encoding fields share this list, while quotechar and csv_type are tied to "csv" alone.
        addTextField(fields, "encoding", condTxtCsv, "UTF-8");
        // csv
        SelectField selDeli = addSelectField(fields, "delimiter_type", outFormat, "csv", new ArrayList<LocalizedKey>() {
            {
                // The stored keys are the delimiter characters themselves, so a value such as ";"
                // can be used directly.
                add(toLocalizedKey(","));
                add(toLocalizedKey(";"));
                // A tab is stored as the tab character but is labelled with the message for "tab",
                // because the key and the message name differ.
                add(toLocalizedKey("\t", "tab"));
                add(toLocalizedKey("other"));
                add(toLocalizedKey("fix"));
            }
        });
        // The free delimiter text is shown only for "other", and the column widths are shown only
        // for "fix". Both depend on selDeli, not on the output format.
        addTextField(fields, "delimiter", selDeli, "other", ",");
        addTextField(fields, "colswidth", selDeli, "fix", null);

        // txt
        addTextField(fields, "pagebreak", addSelectField(fields, "pagebreak_type", outFormat, "txt", "line",
                                                         "form_feed", "other"), "other", null);

        // rtf, docx
        addBooleanField(fields, "editable", outFormat, "rtf", "false");
        // "editable" is added twice as two separate fields, each visible for only one format, so
        // the key is stored once whichever format is chosen.
        addBooleanField(fields, "editable", outFormat, "docx", "false");

        // xlsx, ods
        List<FieldCondition> condXlsxOdt = Arrays.asList(FieldCondition.visible(outFormat, FieldCondition.OP.equals,
                                                                                "xlsx"), FieldCondition.visible(outFormat,
                                                                                                                FieldCondition.OP.equals,
                                                                                                                "ods"));
        // The spreadsheet options share condXlsxOdt, which holds one condition for "xlsx" and one
        // for "ods".
        addBooleanField(fields, "celltruncate", condXlsxOdt, "true");
        addSelectField(fields, "celldistribution", condXlsxOdt,
                       Arrays.stream(CellDistribution.values()).map(Enum::name).toArray(String[]::new));
        addBooleanField(fields, "firstgroupassheets", condXlsxOdt, "false");
        // The group levels 0 to 7 use the number as both key and label, so no localized messages
        // are needed for them.
        String[] grouplvl = new String[]{"0", "1", "2", "3", "4", "5", "6", "7"};
        ArrayList<LocalizedKey> lkGroup = new ArrayList<>();
        for (String key : grouplvl) {
            lkGroup.add(new LocalizedKey(key, key));
        }
        addSelectField(fields, "grouplevel", condXlsxOdt, lkGroup);

        // jpg, png
        List<FieldCondition> condJpgPng = Arrays.asList(FieldCondition.visible(outFormat, FieldCondition.OP.equals,
                                                                               "jpg"), FieldCondition.visible(outFormat,
                                                                                                              FieldCondition.OP.equals,
                                                                                                              "png"));
        // Image background defaults to white. The zoom, width and height text fields each appear
        // only for their own zoom_type choice, and "zoom" is the default at 100%.
        addColorField(fields, "background", condJpgPng, "#FFFFFF");
        SelectField zoomType = addSelectField(fields, "zoom_type", condJpgPng, "zoom", "width", "height");
        addTextField(fields, "zoom", zoomType, "zoom", "100%");
        addTextField(fields, "width", zoomType, "width", null);
        addTextField(fields, "height", zoomType, "height", null);

        // formula
        addTextField(fields, "formula", (List<FieldCondition>)null, null);
        // The empty first entry makes "" the default data source.
        List<String> datasources = RemoteDataSourceProvider.INSTANCE.getDataSourceNames();
        ArrayList<LocalizedKey> dsValues = new ArrayList<>();
        dsValues.add(new LocalizedKey("", ""));
        for (String ds : datasources) {
            dsValues.add(new LocalizedKey(ds, ds));
        }
        List<FieldCondition> cond = null;
        // The visibility condition is set only when no data sources are known. Otherwise cond
        // stays null and the datasource select has no condition.
        if (datasources.isEmpty()) {
            SelectField datasourceField = new SelectField("datasource", ReportJob.MSG.getMsg("datasource"), dsValues);
            cond = datasources.isEmpty() ? Arrays.asList(FieldCondition.visible(datasourceField,
                                                                                FieldCondition.OP.notequal, "")) : null;
        }
        addSelectField(fields, "datasource", cond, dsValues);
        // prompts
        PromptsField promptsField = new PromptsField(PROMPTS, null);
        // Starts the prompt list as an empty JSON array, which is the same default that
        // updateValues and the property collection below use when reading "prompts".
        promptsField.setValue("[]");
        fields.add(promptsField);

        //condition
        List<Field> condFields = new ArrayList<>();
        // Condition form: a template select whose formula text field is visible only when the
        // template is "formula".
        addTextField(condFields, "formula",
                     addSelectField(condFields, "template", (List<FieldCondition>)null, "notEmptyReport", "emptyReport", "formula",
                                    "errorFree"), "formula", null);

        // These are the property names this job offers as results. Each prompt adds
        // "prompt.<key>".
        List<String> properties = new ArrayList<>();
        properties.add("report.path");
        properties.add("report.title");
        properties.add("report.pages");
        properties.add("report.formula");
        properties.add("report.error");
        // The prompt property names can only be listed for an existing task. Every report job in
        // the task contributes its stored prompt keys, so a task with two report jobs that share a
        // prompt lists that prompt's property name twice.
        if (taskID != null) {
            TaskDefinition task = TaskPlanner.getInstance().getTaskDefinition(taskID);
            if (task != null) {
                for (JobDefinition job : task.getJobs()) {
                    if (EXTENSION.equals(job.getExtensionName())) {
                        String promptJson = job.getProperties().getOrDefault(PROMPTS, "[]");
                        Json json = new Json();
                        PromptDescription[] promptDescription = json.fromJson(promptJson, PromptDescription[].class,
                                                                              new HashMap<>());
                        for (PromptDescription pd : promptDescription) {
                            String key = pd.getKey();
                            String property = "prompt." + key;
                            properties.add(property);
                        }
                    }
                }
            }
        }

        // The condition form is wrapped in a ConditionInfo and passed in with the fields and the
        // property names.
        JobInfo jobInfo = new JobInfo(getExtensionName(), ReportJob.MSG.getMsg("job.displayname"),
                                      ReportJob.MSG.getMsg("job.description"), icon, "taskplanner.job.reporting",
                                      new ConditionInfo(condFields), fields, properties);
        return jobInfo;
    }

    /**
     * Add a dependent Text field.
     *
     * @param fields fields to add new field
     * @param key the field key
     * @param parent the parent field
     * @param parentValue the parent value when to show
     * @param defaultValue the default value of the text field
     */
    private static TextField addTextField(List<Field> fields, String key, Field parent, String parentValue,
                                          String defaultValue) {
        // Wraps the parent into a single visibility condition that tests whether the parent equals
        // parentValue.
        return addTextField(fields, key,
                            Arrays.asList(FieldCondition.visible(parent, FieldCondition.OP.equals, parentValue)),
                            defaultValue);
    }

    /**
     * Add a text field.
     *
     * @param fields fields to add new field
     * @param key the field key
     * @param conditions the parent conditions
     * @param defaultValue the default value of the text field
     */
    private static TextField addTextField(List<Field> fields, String key, List<FieldCondition> conditions,
                                          String defaultValue) {
        // Label text comes from the message with the same key as the field. A null default leaves
        // the field empty.
        TextField text = new TextField(key, ReportJob.MSG.getMsg(key));
        text.setConditions(conditions);
        text.setValue(defaultValue);
        fields.add(text);
        return text;
    }

    /**
     * Add a dependent boolean field.
     *
     * @param fields fields to add new field
     * @param key the field key
     * @param parent the parent field
     * @param parentValue the parent value when to show
     * @param defaultValue the default value of the boolean field
     */
    private static BooleanField addBooleanField(List<Field> fields, String key, Field parent, String parentValue,
                                                String defaultValue) {
        // Same single-condition wrapping as the text variant.
        return addBooleanField(fields, key,
                               Arrays.asList(FieldCondition.visible(parent, FieldCondition.OP.equals, parentValue)),
                               defaultValue);
    }

    /**
     * Add a boolean field.
     *
     * @param fields fields to add new field
     * @param key the field key
     * @param conditions the parent conditions
     * @param defaultValue the default value of the boolean field
     */
    private static BooleanField addBooleanField(List<Field> fields, String key, List<FieldCondition> conditions,
                                                String defaultValue) {
        // The boolean default is passed as a string such as "true" or "false".
        BooleanField bool = new BooleanField(key, ReportJob.MSG.getMsg(key));
        bool.setConditions(conditions);
        bool.setValue(defaultValue);
        fields.add(bool);
        return bool;
    }

    /**
     * Add a dependent color field.
     *
     * @param fields fields to add new field
     * @param key the field key
     * @param conditions the parent conditions
     * @param defaultValue the default value of the color field
     */
    private static ColorField addColorField(List<Field> fields, String key, List<FieldCondition> conditions,
                                            String defaultValue) {
        // The default is a colour string, for example "#FFFFFF" for image backgrounds.
        ColorField color = new ColorField(key, ReportJob.MSG.getMsg(key));
        color.setConditions(conditions);
        color.setValue(defaultValue);
        fields.add(color);
        return color;
    }

    /**
     * Add a dependent password field.
     *
     * @param fields fields to add new field
     * @param key the field key
     * @param parent the parent field
     * @param parentValue the parent value when to show
     */
    private static PasswordField addPasswordField(List<Field> fields, String key, Field parent, String parentValue) {
        // Password fields get no default value. They take only one condition, which compares the
        // parent with parentValue.
        PasswordField password = new PasswordField(key, ReportJob.MSG.getMsg(key));
        password.setConditions(Arrays.asList(FieldCondition.visible(parent, FieldCondition.OP.equals, parentValue)));
        fields.add(password);
        return password;
    }

    /**
     * Add a dependent SelectField.
     *
     * @param fields fields to add new field
     * @param key the field key
     * @param parent the parent field
     * @param parentValue the parent value when to show
     * @param values the possible values to select
     */
    private static SelectField addSelectField(List<Field> fields, String key, Field parent, String parentValue,
                                              String... values) {
        // Delegates through the list-of-conditions overload, which turns each string into a
        // localized key.
        return addSelectField(fields, key,
                              Arrays.asList(FieldCondition.visible(parent, FieldCondition.OP.equals, parentValue)),
                              values);
    }

    /**
     * Add a dependent SelectField.
     *
     * @param fields fields to add new field
     * @param key the field key
     * @param parent the parent field
     * @param parentValue the parent value when to show
     * @param possibleValues the possible Values to select
     */
    private static SelectField addSelectField(List<Field> fields, String key, Field parent, String parentValue,
                                              ArrayList<LocalizedKey> possibleValues) {
        // Used for value lists that need their own labels, such as the delimiter choices.
        return addSelectField(fields, key,
                              Arrays.asList(FieldCondition.visible(parent, FieldCondition.OP.equals, parentValue)),
                              possibleValues);
    }

    /**
     * Add a SelectField.
     *
     * @param fields fields to add new field
     * @param key the field key
     * @param conditions the parent conditions
     * @param values the possible values to select, where the display name is loaded from the localization values
     */
    private static SelectField addSelectField(List<Field> fields, String key, List<FieldCondition> conditions,
                                              String... values) {
        // Each value becomes a key whose label is the message of the same name. For example "pdf"
        // is shown as the message for "pdf".
        ArrayList<LocalizedKey> possibleValues = new ArrayList<>();
        for (String value : values) {
            possibleValues.add(toLocalizedKey(value));
        }
        return addSelectField(fields, key, conditions, possibleValues);
    }

    /**
     * Add a SelectField.
     *
     * @param fields fields to add new field
     * @param key the field key
     * @param conditions the parent conditions
     * @param values the possible values to select, the first one is the default value
     */
    private static SelectField addSelectField(List<Field> fields, String key, List<FieldCondition> conditions,
                                              ArrayList<LocalizedKey> values) {
        // values must hold at least one entry: the first entry's key becomes the default, and an
        // empty list makes get(0) throw.
        SelectField select = new SelectField(key, ReportJob.MSG.getMsg(key), values);
        select.setConditions(conditions);
        select.setValue(values.get(0).getKey());
        fields.add(select);
        return select;
    }

    /**
     * Returns the property changes to apply, or null when nothing changes. A stored version below
     * 2 takes priority over everything else: the definition is only upgraded, even if the report
     * file changed.
     */
    @Override
    public Map<String, String> updateValues(JobDefinition patchedDefinition, JobDefinition unpatchedDefinition,
                                            SeriesDefinition seriesDefinition, GUID taskID) {
        // With no unpatched definition, the patched one serves as the source of old values. It is
        // then the same object whose "prompts" property is removed below, so the old prompts must
        // be read before that removal.
        JobDefinition oldValues = unpatchedDefinition != null ? unpatchedDefinition : patchedDefinition;
        Map<String, String> oldValuesProperties = oldValues.getProperties();
        String reports = patchedDefinition.getProperties().getOrDefault("reports", "");
        // "reports.old" remembers the report file for which the prompts were last built. It is
        // empty for a job that has never been updated.
        String reportsOld = oldValuesProperties.getOrDefault("reports.old", "");
        String version = oldValuesProperties.getOrDefault("version", "1");
        // For example, with reports.old "a.rpt" and no version stored, the version counts as 1, so
        // only the upgraded prompts (if any changed) and version "2" are returned. The version
        // must be numeric, or parseInt throws.
        if (!reportsOld.isEmpty() && Integer.parseInt(version) < 2) {
            HashMap<String, String> hashMap = new HashMap<>();
            applyFormatOptions(oldValuesProperties, hashMap);
            hashMap.put("version", "2");
            return hashMap;
        }
        // When the report is unchanged, the current prompt list stays as it is.
        if (Objects.equals(reports, reportsOld)) {
            // no change
            return null;
        }
        HashMap<String, String> oldPromptDescriptions = new HashMap<>();
        Set<String> seriesKeys = null;
        if (seriesDefinition != null) {
            try {
                // The series keys let prompts whose names match series columns take those column
                // values as placeholders. The series' cached keys are used when present, otherwise
                // the series factory registered under the series' extension name is asked. An
                // IllegalStateException leaves the keys unset, and the placeholders are then
                // skipped.
                seriesKeys = seriesDefinition.getCachedKeys();
                if (seriesKeys == null) {
                    String seriesFactoryName = seriesDefinition.getExtensionName();
                    SeriesFactory<?> seriesFactory = ServerPluginManager.getInstance().getSingleInstanceByName(SeriesFactory.class, seriesFactoryName, false);
                    seriesKeys = seriesFactory.getKeys(seriesDefinition);
                }
            } catch (IllegalStateException ex) {
                // ignore
            }
        }
        /* collect the old prompt values into a Map */
        String promptJson = oldValues.getProperties().getOrDefault(PROMPTS, "[]");
        Json json = new Json();
        PromptDescription[] promptDescription = json.fromJson(promptJson, PromptDescription[].class, new HashMap<>());
        for (PromptDescription pd : promptDescription) {
            // Maps prompt key to stored value, so values the user already entered survive a report
            // change for prompts that keep their name.
            oldPromptDescriptions.put(pd.getKey(), pd.getValue());
        }
        HashMap<String, String> hashMap = new HashMap<>();
        // The version is set first, so even if loading the report fails with a ReportException,
        // the returned map still marks the definition as version 2.
        hashMap.put("version", "2");
        try {
            // Builds the job without the old prompt list, so the list of needed prompts comes from
            // the report itself.
            patchedDefinition.removeProperty("prompts");
            ReportJob job = new ReportJob(patchedDefinition, false);
            Prompt[] needPrompts = job.needsPrompts();
            List<PromptDescription> prompts = new ArrayList<>();
            for (Prompt p : needPrompts) {
                // Prompts marked as not used are left out.
                if (p.isNotUsed()) {
                    continue;
                }
                String[] dv = p.getDefaultValues();
                // A prompt that is not editable, has exactly one default value and no cascading
                // parent is left out. The exception is when another prompt names it as its
                // cascading parent, because that prompt needs it.
                if (!p.isEditable() && dv != null && dv.length == 1 && StringFunctions.isEmpty(p.getCascadingParent())) {
                    boolean unusedParentOfSilent = true; // fixed prompt that is not the cascading parent of another prompt
                    String lookingForName = p.getName();
                    for (Prompt searchSilent : needPrompts) {
                        if (lookingForName.equals(searchSilent.getCascadingParent())) {
                            unusedParentOfSilent = false; // found a prompt that uses this prompt as parent - we must not ignore this
                            break;
                        }
                    }
                    if (unusedParentOfSilent) {
                        continue;
                    }
                }
                String value = p.getValue();
                // Priority of the value: the old stored value first, then a series placeholder,
                // then the prompt's own value, with "" when that is null.
                if (oldPromptDescriptions.containsKey(p.getName())) {
                    value = oldPromptDescriptions.get(p.getName());
                } else if (seriesKeys != null && seriesKeys.contains(p.getName())) {
                    // For example, prompt "city" matching a series key gets the value "{city}".
                    // For type 11 it is additionally wrapped in single quotes after
                    // duplicateQuote.
                    value = "{" + p.getName() + '}';
                    // values of value type 11 are quoted
                    if (p.getValueType() == 11) {
                        value = '\''+PromptsField.duplicateQuote(value)+"'";
                    }
                }
                if (value == null) {
                    value = "";
                }
                prompts.add(new PromptDescription(p.getName(), p.getDisplayName(), p.getValueType(), value));
            }
            // The new prompt list, the report it was built for and that report's title are stored
            // together. The next call then compares against this reports.old and returns null
            // while the file stays the same.
            hashMap.put("prompts", new Json().toJson(prompts));
            hashMap.put("reports.old", reports);
            hashMap.put("report.title", job.getTitle());
        } catch (ReportException ex) {
            // ignore
        } catch (IllegalStateException ex) {
            // Adds the task id to the message so that the failing task can be identified.
            throw new IllegalStateException(ex.getMessage() + " (task " + taskID + ')', ex);
        }
        return hashMap;
    }

    /**
     * Upgrades the stored prompt values to the version 2 form and writes "prompts" into changes
     * only when at least one value was rewritten. Null values are skipped.
     */
    private static void applyFormatOptions(Map<String, String> oldValues, Map<String, String> changes) {
        boolean changed = false;
        // upgrade old values json
        String promptJson = oldValues.getOrDefault("prompts", "[]");
        Json json = new Json();
        PromptDescription[] promptDescription = json.fromJson(promptJson, PromptDescription[].class, new HashMap<>());
        for (int i = 0; i < promptDescription.length; i++) {
            PromptDescription pd = promptDescription[i];
            String value = pd.getValue();
            if (value == null) {
                continue;
            }
            if (pd.getType() == 11) {
                // For type 11, a bracketed list has its double quotes turned into single quotes,
                // for example ["a","b"] becomes ['a','b']. A value that neither starts nor ends
                // with a single quote is wrapped in quotes after duplicateQuote.
                if (value.startsWith("[") && value.endsWith("]")) {
                    pd.setValue(value.replace('"', '\''));
                    changed = true;
                } else if (!value.startsWith("'") && !value.endsWith("'")) {
                    pd.setValue('\'' + PromptsField.duplicateQuote(value) + '\'');
                    changed = true;
                }
            } else if (value.toLowerCase().startsWith("formula:")) {
                pd.setValue(value.substring(8));
                changed = true;
            }
        }
        if (changed) {
            changes.put("prompts", json.toJson(promptDescription));
        }
    }

    /**
     * Uses the key itself as the message name for its display label.
     */
    private static LocalizedKey toLocalizedKey(@Nonnull String key) {
        return new LocalizedKey(key, ReportJob.MSG.getMsg(key));
    }

    /**
     * Lets the stored key and the message name differ, as with the tab delimiter.
     */
    private static LocalizedKey toLocalizedKey(@Nonnull String key, String i18n) {
        return new LocalizedKey(key, ReportJob.MSG.getMsg(i18n));
    }

    /**
     * Builds the job with a second argument of true and runs validate2. Only an
     * IllegalStateException is rewrapped, with the task id added. A ValidationException passes
     * through unchanged.
     */
    @Override
    public void validate(@Nonnull JobDefinition jobDefinition, @Nullable GUID taskID) throws ValidationException {
        try {
            ReportJob job = new ReportJob(jobDefinition, true);
            job.validate2();
        } catch (IllegalStateException ex) {
            throw new IllegalStateException(ex.getMessage()+" (task "+taskID+')', ex);
        }
    }

    /**
     * Condition definitions are checked the same way as jobs, but without adding a task id to
     * errors.
     */
    @Override
    public void validateCondition(@Nonnull JobDefinition condition) throws ValidationException {
        ReportJob job = new ReportJob(condition, true);
        job.validate2();
    }

    /**
     * Builds the runnable job with a second argument of false, as updateValues does, whereas both
     * validators pass true.
     */
    @Override
    protected ReportJob createInstanceFrom(@Nonnull JobDefinition jobDefinition, @Nullable GUID taskID) {
        try {
            return new ReportJob(jobDefinition, false);
        } catch (IllegalStateException ex) {
            throw new IllegalStateException(ex.getMessage()+" (task "+taskID+')', ex);
        }
    }

    /**
     * Job entries are added in this order, each only when its property is non-empty: format,
     * report file, title, then data source. The condition entry list stays null when there is no
     * condition or no text can be produced for it.
     */
    @Override
    public JobSummaryInfo getSummary(@Nonnull JobDefinition jobDefinition) {
        List<SummaryEntry> jobEntries = new ArrayList<>();
        final Map<String, String> properties = jobDefinition.getProperties();

        // Type
        String type = properties.get("export_fmt");
        if (!StringFunctions.isEmpty(type)) {
            // The format is shown through its message, for example the label for "pdf", not the
            // raw key.
            jobEntries.add(new SummaryEntry(ReportJob.MSG.getMsg("export_fmt"), ReportJob.MSG.getMsg(type)));
        }

        // Report file
        String reportFile = properties.get("reports");
        if (!StringFunctions.isEmpty(reportFile)) {
            jobEntries.add(new SummaryEntry(ReportJob.MSG.getMsg("reportfile"), reportFile));
        }

        // Report title
        String title = properties.get("report.title");
        if (!StringFunctions.isEmpty(title)) {
            jobEntries.add(new SummaryEntry(ReportJob.MSG.getMsg("report.title"), title));
        }

        // condition
        List<SummaryEntry> conditionEntries = null;
        String conditionString = null;
        ConditionDefinition condition = jobDefinition.getCondition();
        if (condition != null) {
            String template = condition.getProperties().get("template");
            // The three fixed templates show their message text. "formula" and any other template
            // go through getConditionExpression, which returns the formula text or null, so an
            // unknown template produces no condition entry.
            if (!StringFunctions.isEmpty(template)) {
                switch (template) {
                    case "notEmptyReport":
                    case "emptyReport":
                    case "errorFree":
                        conditionString = ReportJob.MSG.getMsg(template);
                        break;
                    default:
                        conditionString = getConditionExpression(condition.getProperties());
                        break;
                }
            }
            if (conditionString != null) {
                conditionEntries = new ArrayList<>();
                conditionEntries.add(new SummaryEntry(ReportJob.MSG.getMsg("condition"), conditionString));
            }
        }

        // datasource
        String datasource = properties.get("datasource");
        if (!StringFunctions.isEmpty(datasource)) {
            jobEntries.add(new SummaryEntry(ReportJob.MSG.getMsg("datasource"), datasource));
        }

        return new JobSummaryInfo(jobEntries, conditionEntries);
    }

    @Override
    public List<ResultFlavor> getResultFlavors(JobDefinition jobDefinition) {
        // A job without a format is treated as producing a file.
        String fmt = jobDefinition.getProperty("export_fmt");
        if (fmt == null) {
            return Arrays.asList(ResultFlavor.FILE);
        }

        switch (fmt) {
            // "java" only prints and produces no file.
            case "java":
                return Arrays.asList(ResultFlavor.PRINT);

            case "txt":
            case "email":
                return Arrays.asList(ResultFlavor.FILE, ResultFlavor.TEXT);

            case "html":
                // An html job with an empty layout has no case of its own, so it continues into
                // the default branch and yields only FILE.
                if (!StringFunctions.isEmpty(jobDefinition.getProperty("layout"))) {
                    return Arrays.asList(ResultFlavor.FILE, ResultFlavor.TEXT);
                }

            default:
                return Arrays.asList(ResultFlavor.FILE);
        }
    }

    /**
     * Get the condition formula from the condition properties.
     *
     * @param properties the Map with the properties
     * @return the condition
     */
    static @Nullable String getConditionExpression(@Nullable Map<String, String> properties) {
        // For example, template "emptyReport" gives "RecordCount = 0". Template "formula" with
        // formula "x > 1" gives "x > 1". An empty formula, an "errorFree" template or an unknown
        // template gives null.
        if (properties == null) {
            return null;
        }
        String type = properties.get("template");
        if (!StringFunctions.isEmpty(type)) {
            switch (type) {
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
        }
        return null;
    }

    /**
     * The factory is offered only if a file service is usable or reports may be loaded over http.
     * A file service counts as usable when it requires no permission or the current user holds the
     * required one.
     */
    @Override
    public boolean isAvailable() {
        for (FileServiceForTaskPlanner fs : ServerPluginManager.getInstance().get(FileServiceForTaskPlanner.class)) {
            Permission permission = fs.getRequiredPermission();
            if (permission == null || SystemPermissionChecker.checkAccess(permission)) {
                return true;
            }
        }
        try {
            // Checks a bare http URL. Any Throwable from the check means http report locations are
            // not allowed.
            URLPermissionChecker.checkReportLocation(new URL("http://"));
            return true;
        } catch (Throwable th) {
            // http Report files are not allowed
        }
        return false;
    }
}
