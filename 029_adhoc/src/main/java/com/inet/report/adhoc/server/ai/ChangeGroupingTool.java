/*
 * Sets the grouping of a table or crosstab component for the AI. The session is notified first.
 * The group settings are then parsed from the parameters by BaseAITool.parseGroupData, the
 * optional ones being sort direction, time period and format. The renderer's extension name
 * decides which property key receives them. Components with other renderers are refused with an
 * error, and a missing column id removes the component instead.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabRenderer;
import com.inet.report.adhoc.server.renderer.table.TableRenderer;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AI tool for grouping a table or crosstab component.
 */
class ChangeGroupingTool implements AITool, BaseAITool {

    private final AdHocAiSession editor;

    ChangeGroupingTool(@Nonnull AdHocAiSession editor) {
        this.editor = editor;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_grouping";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "add/change a grouping of a table or crosstab component";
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
        return List.of(ascParameter, timePeriodParameter, formatParameter);
    }

    /**
     * Creates the group data and applies it to the referenced component.
     *
     * @param parameter the parameters to use
     * @return null
     */
    @Nullable
    public String applyGrouping(@Nonnull Map<String, Object> parameter) throws AIToolException {

        editor.onToolCall(this, parameter);

        String ref = (String)parameter.get("ref");
        // The id check comes before any parsing, so a call without a column removes the component
        // even when other parameters are given.
        if (parameter.get("id") == null) {
            editor.removeComponent(ref);
            return null;
        }

        GroupData groupData = BaseAITool.parseGroupData(parameter);
        RendererPropertyKey<GroupData> propertyKey;
        // Example: a component rendered as "crosstab" stores the groups under CROSSTAB_GROUPS.
        switch (editor.resolveDefinition(ref).getExtensionName()) {
            case "table":
                propertyKey = TableRenderer.TABLE_GROUPS;
                break;
            case "crosstab":
                propertyKey = CrosstabRenderer.CROSSTAB_GROUPS;
                break;
            default:
                // Every renderer other than table or crosstab ends here. The exception built by
                // the session's error method carries the message back to the AI.
                throw editor.error("chart does not support grouping");
        }

        // The parsed groups are set on the component only after the key is known.
        editor.setProperty(ref, propertyKey, groupData);
        return null;
    }

    @Nullable
    @Override
    public Object call(@Nonnull Map parameter) throws AIToolException {
        return applyGrouping(parameter);
    }
}
