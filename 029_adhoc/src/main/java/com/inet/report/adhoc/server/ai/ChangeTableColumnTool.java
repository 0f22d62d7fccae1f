/*
 * Adds or changes a column of a table component for the AI. After the session is notified, ref and
 * id are read. The optional format and summary are parsed by the BaseAITool helpers from the same
 * parameter map. They are combined into TableColumnData and stored under
 * TableRenderer.TABLE_COLUMNS through the session's setProperty. A missing id removes the
 * component instead.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.adhoc.server.renderer.table.TableRenderer;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AI tool for the columns of a table component.
 */
class ChangeTableColumnTool implements AITool, BaseAITool {

    private final AdHocAiSession editor;

    ChangeTableColumnTool(@Nonnull AdHocAiSession editor) {
        this.editor = editor;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_table_column";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "add/change a column to a table component";
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getRequiredParameters() {
        return List.of(
                refParameter,
                idParameter
        );
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getOptionalParameters() {
        return List.of(formatParameter, summaryParameter);
    }

    /**
     * Adds/changes a table column.
     *
     * @param parameter the parameters to use
     * @return null
     */
    @Nullable
    public String applyTableColumn(@Nonnull Map<String, Object> parameter) throws AIToolException {

        editor.onToolCall(this, parameter);

        String ref = (String)parameter.get("ref");
        String field = (String)parameter.get("id");
        // Without a column id the referenced component is removed and nothing is parsed.
        if (field == null) {
            editor.removeComponent(ref);
            return null;
        }

        AbstractFormatableColumn.ValueFormat format = BaseAITool.parseValueFormat(parameter);
        // The summary may be null when no summary operation was requested.
        SummaryOperation summary = BaseAITool.parseSummaryOperation(parameter);

        // A null summary gives an empty list, otherwise a one-element list. So each call sets at
        // most one summary on the column.
        TableColumnData columnData = new TableColumnData(field,
                                                         format,
                                                         summary == null ? List.of() : List.of(summary));

        // Whether this adds a column or replaces one is decided by the session's setProperty.
        editor.setProperty(ref, TableRenderer.TABLE_COLUMNS, columnData);
        return null;
    }

    @Nullable
    @Override
    public Object call(@Nonnull Map parameter) throws AIToolException {
        return applyTableColumn(parameter);
    }
}
