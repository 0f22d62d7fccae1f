/*
 * Implements the AI tool "add_page". It checks the "type" argument, which defaults to "table",
 * against ChangeTypeTool.TYPES and reports the call through host.onToolCall. It then calls
 * host.addComponent with a null page reference and relies on the host's handling of that case. No
 * page_ref parameter is offered, and the tool returns null.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Add a new page to a report, containing an initial component.
 *
 */
class AddPageTool implements AITool, BaseAITool {

    private final AdHocAiAssistant host;

    AddPageTool(@Nonnull AdHocAiAssistant host) {
        this.host = host;
    }

    @Override
    public @Nonnull String getName() {
        return "add_page";
    }

    @Override
    public @Nonnull String getDescription() {
        return "add a new page with an initial component";
    }

    @Override
    public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters() {
        return List.of(ChangeTypeTool.TYPE_PARAMETER); // type of added component
    }

    @Override
    public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters() {
        return List.of();
    }

    public @Nullable String addPage(@Nonnull Map<String, Object> map) throws AIToolException
    {
        // Reported before validation, so invalid calls are reported as well.
        host.onToolCall(this, map);
        String type = (String)map.get("type");
        // Same default and type check as AddComponentTool.
        if (type == null)
        {
            type = "table";
        }
        else if(!Set.of(ChangeTypeTool.TYPES).contains(type))
        {
            throw host.fail("Parameter type must contains " + Arrays.toString(ChangeTypeTool.TYPES));
        }
        // A null page reference is passed deliberately, unlike add_component, which forwards the
        // caller's page_ref.
        host.addComponent(null, type);
        return null;
    }

    @Override
    public @Nullable Object call( @Nonnull Map map ) throws AIToolException
    {
        return addPage(map);
    }
}
