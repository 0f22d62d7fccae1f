/*
 * Builds the tree of insertable fields that the designer shows for a report engine.
 * `buildFieldsTree` asks one builder per category for a category node and wraps them, in a fixed
 * order, under a single root node. The database builder walks datasources, then table sources,
 * then each table's fields sorted by label. The other builders walk the engine's `Fields` lists
 * and turn each entry into a leaf through `buildFieldNode`. Node ids are composed from the
 * category and the field name. Every visible category title goes through `localize`, which falls
 * back to the message key when no text is found.
 */
package com.inet.report.adhoc.designer;

import com.inet.report.DatabaseField;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.GroupField;
import com.inet.report.ReportException;
import com.inet.report.SpecialField;
import com.inet.report.SummaryField;
import com.inet.report.TableSource;
import com.inet.report.adhoc.AdHocServerPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Builds the fields tree of the designer.
 */
public final class CapabilityProvider {

    /** Special field ids shown in the document group. */
    private static final int[] documentSpecialFieldIds = {
            25, 4, 5, 24, 2, 3, 0, 1, 23, 15, 11, 16, 14, 10, 26, 20};

    /** Special field ids shown in the print group. */
    private static final int[] printSpecialFieldIds = {
            8, 13, 17, 7, 18, 6, 12, 9};

    /**
     * Orders database fields by column label, ignoring case, so each table lists its fields
     * alphabetically. Null labels sort first and null fields sort last.
     */
    private static final Comparator<DatabaseField> columnLabelComparator =
            Comparator.nullsLast(Comparator.comparing(DatabaseField::getColumnLabel, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));

    /**
     * The root's children always come in this order: database, formula, SQL, prompt, summary,
     * group, special. A `ReportException` from the formula, SQL, prompt, summary or group builders
     * propagates to the caller. The database builder catches its own failures instead.
     */
    public static @Nonnull DesignerFieldsNode buildFieldsTree(@Nonnull Engine engine) throws ReportException {
        Fields fields = engine.getFields();
        List<DesignerFieldsNode> children = new ArrayList<>();
        children.add(buildDatabaseCategory(engine));
        children.add(buildFormulaCategory(fields));
        children.add(buildSqlCategory(fields));
        children.add(buildPromptCategory(fields));
        children.add(buildSummaryCategory(fields));
        children.add(buildGroupCategory(fields));
        children.add(buildSpecialCategory(fields));
        return DesignerFieldsNode.category("fields", localize("adhoc.freedesign.fields.root"), "category", null, children);
    }

    /**
     * Datasources, table sources and field arrays that come back null are skipped. Any exception
     * thrown while walking the engine discards every table collected so far. The result is then an
     * empty database category rather than a partial one.
     */
    private static @Nonnull DesignerFieldsNode buildDatabaseCategory(@Nonnull Engine engine) {
        List<DesignerFieldsNode> tables = new ArrayList<>();
        try {
            DatabaseTables databaseTables = engine.getDatabaseTables();
            if (databaseTables != null) {
                for (int d = 0; d < databaseTables.getDatasourceCount(); d++) {
                    Datasource datasource = databaseTables.getDatasource(d);
                    if (datasource == null) {
                        continue;
                    }
                    for (int t = 0; t < datasource.getTableSourceCount(); t++) {
                        TableSource tableSource = datasource.getTableSource(t);
                        if (tableSource == null) {
                            continue;
                        }
                        DatabaseField[] databaseFields = tableSource.getDatabaseFields();
                        if (databaseFields == null) {
                            continue;
                        }
                        // The sort runs on a copy, so the array returned by `getDatabaseFields`
                        // keeps its own order.
                        DatabaseField[] sortedFields = Arrays.copyOf(databaseFields, databaseFields.length);
                        Arrays.sort(sortedFields, columnLabelComparator);
                        String alias = tableSource.getAlias();
                        // With an empty alias the table id becomes "table:" and field ids take the
                        // form "field:database:." followed by the name.
                        if (alias == null) {
                            alias = ""; // take a default if alias is null, prevent null
                        }
                        List<DesignerFieldsNode> fieldNodes = new ArrayList<>();
                        for (int f = 0; f < sortedFields.length; f++) {
                            DatabaseField field = sortedFields[f];
                            if (field == null) {
                                continue;
                            }
                            // The shown text prefers the column label and falls back to the field
                            // name when the label is null or empty.
                            String columnLabel = field.getColumnLabel();
                            if (columnLabel == null || columnLabel.isEmpty()) {
                                columnLabel = field.getName();
                            }
                            // The id uses the field name rather than the label, so it does not
                            // depend on how the column is labelled. For example, a field named
                            // CUST_ID with label "Customer" in alias Orders gets the id
                            // "field:database:Orders.CUST_ID" and the text "Customer".
                            String stableName = field.getName() != null ? field.getName() : columnLabel;
                            fieldNodes.add(DesignerFieldsNode.field(
                                    "field:database:" + alias + "." + stableName,
                                    columnLabel,
                                    "database",
                                    field.getRefName(),
                                    valueTypeOf(field)));
                        }

                        // Each table source becomes one category whose kind comes from
                        // `tableSourceKind`. A table with no usable fields still appears, with an
                        // empty child list.
                        tables.add(DesignerFieldsNode.category(
                                "table:" + alias,
                                alias,
                                "table",
                                tableSourceKind(tableSource),
                                fieldNodes));
                    }
                }
            }
        } catch (Exception ignore) {
            // any failure results in an empty database category
            tables = new ArrayList<>();
        }
        return DesignerFieldsNode.category(
                "cat:database",
                localize("adhoc.freedesign.fields.database"),
                "category",
                "database",
                tables);
    }

    /**
     * Only formula fields whose `getFormulaType()` returns 0 are listed. Null entries and other
     * formula types are left out. The field's own ref name is passed as the reference.
     */
    private static @Nonnull DesignerFieldsNode buildFormulaCategory(@Nonnull Fields fields) throws ReportException {
        List<DesignerFieldsNode> children = new ArrayList<>();
        for (int i = 0; i < fields.getFormulaFieldsCount(); i++) {
            FormulaField field = fields.getFormulaField(i);
            if (field != null && field.getFormulaType() == 0) {
                children.add(buildFieldNode(field, "formula", field.getRefName()));
            }
        }
        return DesignerFieldsNode.category(
                "cat:formula",
                localize("adhoc.freedesign.fields.formula"),
                "category",
                "formula",
                children);
    }

    /**
     * Lists every non-null SQL expression field in index order, with its own ref name as the
     * reference.
     */
    private static @Nonnull DesignerFieldsNode buildSqlCategory(@Nonnull Fields fields) throws ReportException {
        List<DesignerFieldsNode> children = new ArrayList<>();

        for (int i = 0; i < fields.getSQLExpressionFieldsCount(); i++) {
            Field field = fields.getSQLExpressionField(i);
            if (field != null) {
                children.add(buildFieldNode(field, "sql", field.getRefName()));
            }
        }
        return DesignerFieldsNode.category(
                "cat:sql",
                localize("adhoc.freedesign.fields.sql"),
                "category",
                "sql",
                children);
    }

    /**
     * Lists every non-null prompt field in index order, with its own ref name as the reference.
     */
    private static @Nonnull DesignerFieldsNode buildPromptCategory(@Nonnull Fields fields) throws ReportException {
        List<DesignerFieldsNode> children = new ArrayList<>();

        for (int i = 0; i < fields.getPromptFieldsCount(); i++) {
            Field field = fields.getPromptField(i);
            if (field != null) {
                children.add(buildFieldNode(field, "prompt", field.getRefName()));
            }
        }
        return DesignerFieldsNode.category(
                "cat:prompt",
                localize("adhoc.freedesign.fields.prompt"),
                "category",
                "prompt",
                children);
    }

    /**
     * Summary fields reporting `isInternalField()` are left out, as are null entries.
     */
    private static @Nonnull DesignerFieldsNode buildSummaryCategory(@Nonnull Fields fields) throws ReportException {
        List<DesignerFieldsNode> children = new ArrayList<>();
        for (int i = 0; i < fields.getSummaryFieldsCount(); i++) {
            SummaryField summaryField = fields.getSummaryField(i);
            if (summaryField == null || summaryField.isInternalField()) {
                continue;
            }
            children.add(buildFieldNode(summaryField, "summary", summaryField.getRefName()));
        }
        return DesignerFieldsNode.category(
                "cat:summary",
                localize("adhoc.freedesign.fields.summary"),
                "category",
                "summary",
                children);
    }

    /**
     * Only group name fields whose `getGroupType()` returns 0 are listed. Their reference is
     * "group:" followed by the loop index, so it names a position in the group name list. For
     * example, the third entry gets "group:2" even if earlier entries were skipped.
     */
    private static @Nonnull DesignerFieldsNode buildGroupCategory(@Nonnull Fields fields) throws ReportException {
        List<DesignerFieldsNode> children = new ArrayList<>();
        for (int i = 0; i < fields.getGroupNameFieldsCount(); i++) {
            GroupField field = fields.getGroupNameField(i);
            if (field == null || field.getGroupType() != 0) {
                continue;
            }
            children.add(buildFieldNode(field, "group", "group:" + i));
        }

        return DesignerFieldsNode.category(
                "cat:group",
                localize("adhoc.freedesign.fields.group"),
                "category",
                "group",
                children);
    }

    /**
     * Ids come from the two fixed arrays, and the nodes follow the array order. An id for which
     * `getSpecialField` returns null is skipped. The reference is "special:" followed by the id
     * rather than the field's ref name.
     */
    private static @Nonnull DesignerFieldsNode buildSpecialCategory(@Nonnull Fields fields) {
        // here we build fix special fields
        List<DesignerFieldsNode> documentChildren = new ArrayList<>();
        for (int i = 0; i < documentSpecialFieldIds.length; i++) {
            SpecialField specialField = fields.getSpecialField(documentSpecialFieldIds[i]);
            if (specialField != null) {
                documentChildren.add(buildFieldNode(specialField, "special", "special:" + documentSpecialFieldIds[i]));
            }
        }

        List<DesignerFieldsNode> printChildren = new ArrayList<>();
        for (int i = 0; i < printSpecialFieldIds.length; i++) {
            SpecialField specialField = fields.getSpecialField(printSpecialFieldIds[i]);
            if (specialField != null) {
                printChildren.add(buildFieldNode(specialField, "special", "special:" + printSpecialFieldIds[i]));
            }
        }

        // The special category holds two sub-groups of kind "specialGroup", document first and
        // print second, and each one is kept even when it is empty.
        List<DesignerFieldsNode> children = new ArrayList<>();
        children.add(DesignerFieldsNode.category(
                "special:document",
                localize("adhoc.freedesign.fields.special.document"),
                "specialGroup",
                "special",
                documentChildren));
        children.add(DesignerFieldsNode.category(
                "special:print",
                localize("adhoc.freedesign.fields.special.print"),
                "specialGroup",
                "special",
                printChildren));
        return DesignerFieldsNode.category(
                "cat:special",
                localize("adhoc.freedesign.fields.special"),
                "category",
                "special",
                children);
    }

    /**
     * The id is "field:" + category + ":" + the resolved name. For example, a formula field named
     * Total gets "field:formula:Total". Two fields with the same name in one category therefore
     * receive the same id.
     */
    private static @Nonnull DesignerFieldsNode buildFieldNode(@Nonnull Field field, @Nonnull String category, @Nonnull String refName) {
        String name = fieldName(field);
        return DesignerFieldsNode.field(
                "field:" + category + ":" + name,
                name,
                category,
                refName,
                valueTypeOf(field));
    }

    /**
     * Returns "command" for type 3 and "procedure" for type 2. Every other type, and any exception
     * thrown by `getType`, yields "table".
     */
    private static @Nonnull String tableSourceKind(@Nonnull TableSource source) {
        try {
            int type = source.getType();
            if (type == 3) {
                return "command";
            }
            if (type == 2) {
                return "procedure";
            }
            return "table";
        } catch (Exception ignore) {
            return "table";
        }
    }

    /**
     * Any `Throwable` from `getValueType` is turned into -1, so one failing field does not stop
     * the tree from being built.
     */
    private static int valueTypeOf(@Nonnull Field field) {
        try {
            return field.getValueType();
        } catch (Throwable ignore) {
            return -1;
        }
    }

    /**
     * Tries the field name first, then the ref name, treating null and empty alike. If both are
     * unusable, it falls back to a synthetic name.
     */
    private static @Nonnull String fieldName(@Nonnull Field field) {
        String name = field.getName();
        if (name == null || name.isEmpty()) {
            name = field.getRefName();
        }
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return fallbackFieldName(field);
    }

    /**
     * Built from the field's type number. For example, a field of type 5 with no name and no ref
     * name becomes "field-5".
     */
    private static @Nonnull String fallbackFieldName(@Nonnull Field field) {
        return "field-" + field.getType();
    }

    /**
     * A missing message returns the key itself, so titles are never null.
     */
    private static @Nonnull String localize(@Nonnull String key) {
        String value = AdHocServerPlugin.CLIENT_MSG.getMsg(key);
        return value != null ? value : key;
    }
}
