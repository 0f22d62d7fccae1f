/*
 * Lets the AI set the report theme. The allowed values are the names of every theme in the
 * registry. The chosen name is handed unchanged to the session's setTheme after the session is
 * notified.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.AdHocThemeRegistry;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AI tool for setting the theme.
 */
class ChangeThemeTool implements AITool, BaseAITool {

    private final AdHocAiSession editor;

    ChangeThemeTool(@Nonnull AdHocAiSession editor) {
        this.editor = editor;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_theme";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "set the theme of the report";
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getRequiredParameters() {
        // The names are read from the registry each time the parameters are requested, so the list
        // follows the themes registered at that moment.
        Object[] themeNames = AdHocThemeRegistry.getInstance().getThemes().stream().map(AdHocTheme::getName).toArray();
        return List.of(new ParameterDescription("theme", "The theme of the report", ParameterType.string, themeNames));
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getOptionalParameters() {
        return List.of();
    }

    /**
     * Updates the report theme.
     *
     * @param parameter the parameters to use
     * @return null
     */
    @Nullable
    public String applyTheme(@Nonnull Map<String, Object> parameter) throws AIToolException {

        editor.onToolCall(this, parameter);

        String theme = (String) parameter.get("theme");

        // The name is not checked against the offered list here. A missing parameter passes null
        // on to setTheme.
        editor.setTheme(theme);
        return null;
    }

    @Nullable
    @Override
    public Object call(@Nonnull Map parameter) throws AIToolException {
        return applyTheme(parameter);
    }
}
