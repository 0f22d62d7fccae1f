/*
 * Describes the report job to the task planner. It defines the configurable fields and their
 * visibility rules, the condition fields, a summary for the GUI, the result flavors for each
 * export format, and how job instances are created. When the report path changes, updateValues
 * loads the report again and rebuilds the prompt list and the title. It merges in earlier prompt
 * values and placeholders for the series keys. Validation and job creation delegate to ReportJob.
 * The private helpers all build a field the same way: a localized name from ReportJob.MSG,
 * visibility conditions, an initial value, then appending the field to the given list.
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
 * Factory to create a report job.
 */
@PublicApi
public class ReportJobFactory extends JobFactory<ReportJob> {

    /**
     * This is the extension name.
     */
    public static final String EXTENSION = "report";

    /**
     * The report prompts
     */
    public static final String PROMPTS = "prompts";

    /**
     * Create instance.
     */
    public ReportJobFactory() {
        // getInformation reads this name back through getExtensionName when it builds the JobInfo.
        super(EXTENSION);
    }

    @Override
    public JobInfo getInformation(@Nullable GUID taskID) {
        // taskID is not used; every task gets the same field layout.
        URL picture = getClass().getResource("/com/inet/report/taskplanner/report.png");

        ArrayList<Field> fieldList = new ArrayList<>();
        // The export format field has null conditions and is the field most other fields depend
        // on. Its first option, "pdf", becomes the default value because addSelectFieldWithOptions
        // always selects the first option.
        SelectField exportFmt = addSelectFieldWhen(fieldList, "export_fmt", null,
                                               // special
                                               "pdf", "htm", "txt",
                                               "rtf", "java",
                                               // spreadsheet
                                               "xlsx", "ods", "csv",
                                               // images, postscript
                                               "jpg", "png", "svg",
                                               "ps3");
        //report file
        FileField report = new FileField("reports", ReportJob.MSG.getMsg("reportfile"));
        // The report file may come from any available protocol. The filter offers "*.rpt" first,
        // with "*.*" as a fallback.
        report.setProtocols(FileField.getAllAvailableProtocols());
        List<String> filter = new ArrayList<>();
        filter.add("*.rpt");
        filter.add("*.*");
        report.setFilter(filter);
        // updateValues below reacts to a changed "reports" value by rebuilding the prompts and the
        // report title.
        report.setUpdateValuesOnChange(true);
        fieldList.add(report);
        // pdf
        addSelectField(fieldList, "navview", exportFmt, "pdf", "none", "bookmarks", "pages");
        addSelectField(fieldList, "pdftags", exportFmt, "pdf", "false", "true");
        SelectField pdfExtended = addSelectField(fieldList, "pdf_extended", exportFmt, "pdf", "none",
                                                 "pdfa", "fastwebview", "encrypted");
        // Both passwords appear only when pdf_extended is "encrypted". They start without a value
        // because addPasswordField sets none.
        addPasswordField(fieldList, "upass", pdfExtended, "encrypted");
        addPasswordField(fieldList, "opass", pdfExtended, "encrypted");
        // htm
        addSelectField(fieldList, "layout", exportFmt, "htm", "multipage", "single", "concat");
        // text, csv
        List<FieldCondition> txt_csv = Arrays.asList(FieldCondition.visible(exportFmt, FieldCondition.OP.equals, "txt"),
                                                     FieldCondition.visible(exportFmt, FieldCondition.OP.equals, "csv"));
        addSelectField(fieldList, "csv_type", exportFmt, "csv", "dataAndLabels", "dataOnly", "dataOnlyColumnnames");
        // The quote character defaults to a single double-quote character.
        addTextField(fieldList, "quotechar", exportFmt, "csv", "\"");
        addSelectFieldWhen(fieldList, "newline", txt_csv, "windows", "macos", "unix");
        addTextFieldWhen(fieldList, "encoding", txt_csv, "UTF-8");
        // csv
        SelectField delimiterType = addSelectField(fieldList, "delimiter_type", exportFmt, "csv", ",", ";", "\t", "other", "fix");
        addTextField(fieldList, "delimiter", delimiterType, "other", ",");
        addTextField(fieldList, "colswidth", delimiterType, "fix", null);
        // text
        SelectField pageBreakType = addSelectField(fieldList, "pagebreak_type", exportFmt, "txt", "line", "form_feed", "other");
        addTextField(fieldList, "pagebreak", pageBreakType, "other", null);
        // rtf
        addBooleanField(fieldList, "editable", exportFmt, "rtf", "false");
        // excel, ods
        List<FieldCondition> xlsx_ods = Arrays.asList(FieldCondition.visible(exportFmt, FieldCondition.OP.equals, "xlsx"),
                                                      FieldCondition.visible(exportFmt, FieldCondition.OP.equals, "ods"));
        addBooleanFieldWhen(fieldList, "celltruncate", xlsx_ods, "true");
        addSelectFieldWhen(fieldList, "celldistribution", xlsx_ods, "staticlayout", "oneline", "linebreak", "multicells", "mergecells", "singlecell");
        addBooleanFieldWhen(fieldList, "firstgroupassheets", xlsx_ods, "false");
        // The group level options 0 to 7 use the digit as both key and label, so they are not
        // translated. The default is "0".
        ArrayList<LocalizedKey> options = new ArrayList<>();
        for (String option : new String[]{"0", "1", "2", "3", "4", "5", "6", "7"}) {
            options.add(new LocalizedKey(option, option));
        }
        addSelectFieldWithOptions(fieldList, "grouplevel", xlsx_ods, options);
        // images
        List<FieldCondition> jpg_png = Arrays.asList(FieldCondition.visible(exportFmt, FieldCondition.OP.equals, "jpg"),
                                                     FieldCondition.visible(exportFmt, FieldCondition.OP.equals, "png"));
        addColorField(fieldList, "background", jpg_png, "#FFFFFF");
        // zoom_type decides which one of the zoom, width and height text fields is visible. Only
        // zoom has a default, which is "100%".
        SelectField zoomType = addSelectFieldWhen(fieldList, "zoom_type", jpg_png, "zoom", "width", "height");
        addTextField(fieldList, "zoom", zoomType, "zoom", "100%");
        addTextField(fieldList, "width", zoomType, "width", null);
        addTextField(fieldList, "height", zoomType, "height", null);

        // prompts
        PromptField prompts = new PromptField(PROMPTS, ReportJob.MSG.getMsg(PROMPTS));
        // Prompts start as an empty JSON array. updateValues fills them once a report is chosen.
        prompts.setValue("[]");
        fieldList.add(prompts);

        //condition
        List<Field> conditionFields = new ArrayList<>();
        // The condition fields go into their own list, which is wrapped in a ConditionInfo. The
        // template defaults to "notEmptyReport", and the formula text field appears only for
        // "formula".
        SelectField template = addSelectFieldWhen(conditionFields, "template", null, "notEmptyReport", "emptyReport", "formula");
        addTextField(conditionFields, "formula", template, "formula", null);
        // template info
        List<String> conditionSummaryFields = new ArrayList<>();
        // Property keys listed for the condition summary; only "report.title" is set in this
        // class, by updateValues.
        conditionSummaryFields.add("report.path");
        conditionSummaryFields.add("report.title");
        conditionSummaryFields.add("report.pages");

        return new JobInfo(getExtensionName(), ReportJob.MSG.getMsg("job.displayname"), ReportJob.MSG.getMsg("job.description"), picture, "taskplanner.job.reporting",
                           new ConditionInfo(conditionFields), fieldList, conditionSummaryFields);
    }

    /**
     * The single-dependence helpers turn their argument into one "visible when dependence equals
     * equalsValue" condition and call the matching list-based variant.
     */
    private static TextField addTextField(List<Field> fieldList, String key, Field dependence, String equalsValue, String value) {
        return addTextFieldWhen(fieldList, key, Arrays.asList(FieldCondition.visible(dependence, FieldCondition.OP.equals, equalsValue)), value);
    }

    private static TextField addTextFieldWhen(List<Field> fieldList, String key, List<FieldCondition> conditions, String value) {
        TextField text = new TextField(key, ReportJob.MSG.getMsg(key));
        text.setConditions(conditions);
        text.setValue(value);
        fieldList.add(text);
        return text;
    }

    private static BooleanField addBooleanField(List<Field> fieldList, String key, Field dependence, String equalsValue, String value) {
        return addBooleanFieldWhen(fieldList, key, Arrays.asList(FieldCondition.visible(dependence, FieldCondition.OP.equals, equalsValue)), value);
    }

    private static BooleanField addBooleanFieldWhen(List<Field> fieldList, String key, List<FieldCondition> conditions, String value) {
        BooleanField checkbox = new BooleanField(key, ReportJob.MSG.getMsg(key));
        checkbox.setConditions(conditions);
        checkbox.setValue(value);
        fieldList.add(checkbox);
        return checkbox;
    }

    private static ColorField addColorField(List<Field> fieldList, String key, List<FieldCondition> conditions, String value) {
        ColorField colorChooser = new ColorField(key, ReportJob.MSG.getMsg(key));
        colorChooser.setConditions(conditions);
        colorChooser.setValue(value);
        fieldList.add(colorChooser);
        return colorChooser;
    }

    private static PasswordField addPasswordField(List<Field> fieldList, String key, Field dependence, String equalsValue) {
        PasswordField password = new PasswordField(key, ReportJob.MSG.getMsg(key));
        password.setConditions(Arrays.asList(FieldCondition.visible(dependence, FieldCondition.OP.equals, equalsValue)));
        fieldList.add(password);
        return password;
    }

    private static SelectField addSelectField(List<Field> fieldList, String key, Field dependence, String equalsValue, String... values) {
        return addSelectFieldWhen(fieldList, key, Arrays.asList(FieldCondition.visible(dependence, FieldCondition.OP.equals, equalsValue)), values);
    }

    /**
     * Each raw value becomes an option whose key is the value and whose label is looked up in
     * ReportJob.MSG.
     */
    private static SelectField addSelectFieldWhen(List<Field> fieldList, String key, List<FieldCondition> conditions, String... values) {
        ArrayList<LocalizedKey> options = new ArrayList<>();
        for (String option : values) {
            options.add(createOption(option));
        }
        return addSelectFieldWithOptions(fieldList, key, conditions, options);
    }

    private static SelectField addSelectFieldWithOptions(List<Field> fieldList, String key, List<FieldCondition> conditions, ArrayList<LocalizedKey> options) {
        SelectField selection = new SelectField(key, ReportJob.MSG.getMsg(key), options);
        selection.setConditions(conditions);
        // The first option is the default, so values must not be empty, or get(0) fails.
        selection.setValue(options.get(0).getKey());
        fieldList.add(selection);
        return selection;
    }

    @Override
    public Map<String, String> updateValues(JobDefinition patchedDefinition, JobDefinition unpatchedDefinition, SeriesDefinition seriesDefinition, GUID taskID) {
        // Change detection: null is returned when "reports" equals "reports.old". Both default to
        // "", so a job without a report path is never updated.
        Map<String, String> properties = patchedDefinition.getProperties();
        String reports = properties.getOrDefault("reports", "");
        String oldPath = properties.getOrDefault("reports.old", "");
        if (Objects.equals(reports, oldPath)) {
            return null;
        }
        Map<String, String> seriesValues = new HashMap<>();

        // Every series key maps to its placeholder, so "name" maps to "{name}". Cached keys are
        // used first, and the factory is asked only when no cached keys exist. An
        // IllegalStateException from the lookup leaves no series values.
        if (seriesDefinition != null) {
            try {
                SeriesFactory<SeriesDefinition> factory =
                        ServerPluginManager.getInstance().getSingleInstanceByName(SeriesFactory.class, seriesDefinition.getExtensionName(), false);
                Set<String> keys = seriesDefinition.getCachedKeys();
                if (keys == null) {
                    keys = factory.getKeys(seriesDefinition);
                }
                if(keys != null) {
                    for (String key : keys) {
                        seriesValues.put(key, "{" + key + "}");
                    }
                }
            } catch (IllegalStateException e) {
                // ignore
            }
        }

        // Earlier prompt values come from the unpatched definition when one is given, and
        // otherwise from the patched one. A missing property counts as "[]".
        Map<String, String> oldProperties = unpatchedDefinition != null ? unpatchedDefinition.getProperties() : patchedDefinition.getProperties();
        String oldPrompts = oldProperties == null ? "[]" : oldProperties.getOrDefault(PROMPTS, "[]");

        PromptDescription[] promptDescriptions = new Json().fromJson(oldPrompts, PromptDescription[].class, new HashMap<>());
        // These entries are added after the series placeholders, so a prompt that shares its name
        // with a series key keeps its stored value.
        for(PromptDescription prompt: promptDescriptions) {
            seriesValues.put(prompt.getKey(), prompt.getValue());
        }

        Map<String, String> map = new HashMap<>();
        try {
            // The patched definition loses its prompts property before the ReportJob is built from
            // it. This changes the caller's definition object, and the rebuilt list is returned in
            // the map.
            patchedDefinition.removeProperty(PROMPTS);
            ReportJob job = new ReportJob(patchedDefinition);
            Prompt[] prompts = job.createPrompts();
            ArrayList<PromptDescription> promptDescriptionsNew = new ArrayList<>();
            for (Prompt prompt : prompts) {
                // Prompts that report isNotUsed are left out of the new list entirely.
                if (!prompt.isNotUsed()) {
                    String value = prompt.getValue();
                    // If the report gives no value, the defaults fill in. A multi-value prompt
                    // with more than one default gets Arrays.toString, so A and B become "[A, B]".
                    // Otherwise the first default is used.
                    if (StringFunctions.isEmpty(value)) {
                        String[] defaultValues = prompt.getDefaultValues();
                        if (defaultValues != null && defaultValues.length > 0) {
                            if (prompt.isMulti() && defaultValues.length > 1) {
                                value = Arrays.toString(defaultValues);
                            } else {
                                value = defaultValues[0];
                            }
                        }
                    }

                    // A stored or series value replaces the report's value or default, even when
                    // the stored value is an empty string.
                    if(seriesValues.containsKey(prompt.getName())) {
                        value = seriesValues.get(prompt.getName());
                    }

                    promptDescriptionsNew.add(new PromptDescription(prompt.getName(), prompt.getDisplayName(), prompt.getValueTypeNewProt(), value));
                }
            }
            // The map carries the new prompt JSON and sets "reports.old" to the current path, so
            // the next call sees no change. It also carries the report title.
            map.put(PROMPTS, new Json().toJson(promptDescriptionsNew));
            map.put("reports.old", reports);
            map.put("report.title", job.getTitle());
        } catch (ReportException e) {
            //ignore
        }
        return map;
    }

    private static LocalizedKey createOption(String key) {
        return new LocalizedKey(key, ReportJob.MSG.getMsg(key));
    }

    @Override
    public void validate(JobDefinition definition, GUID taskID) throws ValidationException {
        // Building the job and calling validate covers the whole definition. validateCondition
        // below does exactly the same.
        ReportJob rj = new ReportJob(definition);
        rj.validate();
    }

    public void validateCondition(JobDefinition definition) throws ValidationException {
        ReportJob rj = new ReportJob(definition);
        rj.validate();
    }

    @Override
    protected ReportJob createInstanceFrom(JobDefinition definition, GUID taskID) {
        return new ReportJob(definition);
    }

    /**
     * Create summary information for the GUI
     *
     * @param definition the job definition
     * @return the information object
     */
    @Override
    public JobSummaryInfo getSummary(@Nonnull JobDefinition definition) {
        // Entries are added only for non-empty values. The format value is shown through its
        // localized key, so "pdf" is displayed as ReportJob.MSG.getMsg("pdf").
        List<SummaryEntry> entries = new ArrayList<>();

        Map<String, String> properties = definition.getProperties();

        String fmt = properties.get("export_fmt");
        if (!StringFunctions.isEmpty(fmt)) {
            entries.add(new SummaryEntry(ReportJob.MSG.getMsg("export_fmt"), ReportJob.MSG.getMsg(fmt)));
        }

        String report = properties.get("reports");
        if (!StringFunctions.isEmpty(report)) {
            entries.add(new SummaryEntry(ReportJob.MSG.getMsg("reportfile"), report));
        }
        String title = properties.get("report.title");
        if (!StringFunctions.isEmpty(title)) {
            entries.add(new SummaryEntry(ReportJob.MSG.getMsg("report.title"), title));
        }

        List<SummaryEntry> conditionEntries = null;

        ConditionDefinition condition = definition.getCondition();
        if (condition != null) {
            String conditionString = null;
            String template = condition.getProperties().get("template");
            if (!StringFunctions.isEmpty(template)) {
                // The two record-count templates are shown by their localized names. Any other
                // template goes through getConditionExpression. If that returns null, for example
                // for "formula" with an empty formula, no condition entry is made and
                // conditionEntries stays null.
                switch (template) {
                    case "emptyReport":
                    case "notEmptyReport":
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

        return new JobSummaryInfo(entries, conditionEntries);
    }

    public List<ResultFlavor> getResultFlavors(JobDefinition definition) {
        // Flavors by format: a missing format gives FILE. "txt" gives FILE and TEXT. "htm" gives
        // FILE and TEXT only when a layout is set, and otherwise falls through to FILE. "java"
        // gives PRINT alone. Every other format gives FILE.
        String exportFormat = definition.getProperty("export_fmt");
        if (exportFormat == null) {
            return Arrays.asList(ResultFlavor.FILE);
        }
        switch (exportFormat) {
            case "txt":
                return Arrays.asList(ResultFlavor.FILE, ResultFlavor.TEXT);
            case "htm":
                if (!StringFunctions.isEmpty(definition.getProperty("layout"))) {
                    return Arrays.asList(ResultFlavor.FILE, ResultFlavor.TEXT);
                }
                break;
            case "java":
                return Arrays.asList(ResultFlavor.PRINT);
            default:
                break;
        }
        return Arrays.asList(ResultFlavor.FILE);
    }

    /**
     * Returns a string representation of a condition.
     *
     * @param properties the properties
     * @return the string representation or null if none defined
     */
    @Nullable
    static String getConditionExpression(@Nullable Map<String, String> properties) {
        if (properties == null) {
            return null;
        }
        String template = properties.get("template");
        if (StringFunctions.isEmpty(template)) {
            return null;
        }
        // For example, "emptyReport" gives "RecordCount = 0". "formula" with an empty formula and
        // any unknown template both fall through to null.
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
            default:
                break;
        }

        return null;
    }
}
