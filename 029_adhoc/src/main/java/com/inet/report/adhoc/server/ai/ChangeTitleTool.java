/*
 * Sets the report title for the AI by handing the "title" parameter to the session's
 * setPageHeaderText, after the session is notified through onToolCall.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AI tool for setting the report title.
 */
class ChangeTitleTool implements AITool, BaseAITool {

    private final AdHocAiSession editor;

    ChangeTitleTool(@Nonnull AdHocAiSession editor) {
        this.editor = editor;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_title";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "set the title of the report";
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getRequiredParameters() {
        return List.of(
            new ParameterDescription("title", "The title of the report", ParameterType.string)
        );
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getOptionalParameters() {
        return List.of();
    }

    /**
     * Updates the report title.
     *
     * @param parameter the parameters to use
     * @return null
     */
    @Nullable
    public String applyTitle(@Nonnull Map<String, Object> parameter) throws AIToolException {

        editor.onToolCall(this, parameter);

        // The value is cast without a check, and a missing title stays null.
        String title = (String)parameter.get("title");

        // The title is stored as the page header text, passed on exactly as received.
        editor.setPageHeaderText(title);
        return null;
    }

    @Nullable
    @Override
    public Object call(@Nonnull Map parameter) throws AIToolException {
        return applyTitle(parameter);
    }
}
