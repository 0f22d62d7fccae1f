/*
 * Sets the sort column and direction of a component for the AI. After the session is notified, the
 * ref, id and optional asc parameters are read. They are built into TableSortingData and stored
 * under TableRenderer.TABLE_SORTING through the session's setProperty. A missing id removes the
 * component instead.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.table.TableSortingData;
import com.inet.report.adhoc.server.renderer.table.TableRenderer;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AI tool for the sorting of a component.
 */
class ChangeSortingTool implements AITool, BaseAITool {

    private final AdHocAiSession editor;

    ChangeSortingTool(@Nonnull AdHocAiSession editor) {
        this.editor = editor;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_sorting";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "add/change the sorting of a component";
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
        return List.of(ascParameter);
    }

    /**
     * Creates the sorting data and applies it to the referenced component.
     *
     * @param parameter the parameters to use
     * @return null
     */
    @Nullable
    public String applySorting(@Nonnull Map<String, Object> parameter) throws AIToolException {

        editor.onToolCall(this, parameter);

        String ref = (String)parameter.get("ref");
        // The direction is read before the id check, so it is converted even when the component
        // ends up removed.
        Boolean asc = BaseAITool.toBoolean(parameter.get("asc"));

        String field = (String)parameter.get("id");
        if (field == null) {
            // Without a column id the referenced component is removed.
            editor.removeComponent(ref);
            return null;
        }

        // Sorting is ascending unless asc is explicitly false. Example: a missing asc is null and
        // gives true.
        TableSortingData sortingData = new TableSortingData(field, asc == null || asc);
        // The table sorting key is used whatever renderer the component has. No type check happens
        // here.
        editor.setProperty(ref, TableRenderer.TABLE_SORTING, sortingData);
        return null;
    }

    @Nullable
    @Override
    public Object call(@Nonnull Map parameter) throws AIToolException {
        return applySorting(parameter);
    }
}
