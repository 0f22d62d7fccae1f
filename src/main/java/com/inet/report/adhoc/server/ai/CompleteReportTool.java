/*
 * Implements the "complete_report" tool that ends the current AI editing request: call passes the
 * arguments to completeReport, which reads the expected final number of top-level components,
 * hands it to the host's completion check and then records the call.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Marks the current AI-driven report editing request as complete.
 */
class CompleteReportTool implements AITool, BaseAITool {

    /**
     * The only parameter, and a required one: the total number of top-level components expected
     * once the request is done.
     */
    @Nonnull
    private static final ParameterDescription expectedComponentCountParameter = new ParameterDescription("expected_component_count",
            "Final total number of top-level report components implied by the current request or selected suggestion",
            ParameterType.integer);

    @Nonnull
    private final AdHocAiAssistant host;

    /**
     * Creates the completion tool.
     *
     * @param host the owning AI assistant
     */
    CompleteReportTool(@Nonnull AdHocAiAssistant host) {
        this.host = host;
    }

    @Nonnull
    @Override
    public String getName() {
        return "complete_report";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "finish the current request after every requested report change is visible in the current snapshot; expected_component_count is the final total number of top-level report components after applying the request";
    }

    @Nonnull
    @Override
    public List<ParameterDescription> getRequiredParameters() {
        return List.of(expectedComponentCountParameter);
    }

    @Nonnull
    @Override
    public List<AITool.ParameterDescription> getOptionalParameters() {
        return List.of();
    }

    @Nullable
    public String completeReport(@Nonnull Map<String, Object> arguments) throws AIToolException {
        int count;
        // Any Number is accepted and truncated by intValue, so 3.7 becomes 3; a missing value or a
        // string fails with an AIToolException.
        if (arguments.get("expected_component_count") instanceof Number number) {
            count = number.intValue();
        } else {
            throw new AIToolException("Parameter expected_component_count must be an integer.");
        }

        // The check runs before the call is recorded, so if checkCompletion throws, onToolCall is
        // never reached.
        host.checkCompletion(count);
        host.onToolCall(this, arguments);

        return  null;
    }

    @Override
    @Nullable
    public Object call(@Nonnull Map map) throws AIToolException {
        return completeReport(map);
    }
}
