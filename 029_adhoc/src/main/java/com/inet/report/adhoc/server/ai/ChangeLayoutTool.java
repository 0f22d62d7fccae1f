/*
 * Lets the AI choose the page layout by display name and set the paper orientation. A static
 * table, built once, maps layout ids to US-English display names: three web layouts plus the paper
 * formats. Those names are offered to the AI as the allowed values. On each call the chosen name
 * is matched back to its id, case-insensitively, and handed to the session's setLayout.
 * Orientation is applied separately through setLandscape.
 */
package com.inet.report.adhoc.server.ai;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.Scope;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.report.adhoc.server.renderer.MessageResources;
import com.inet.report.i18n.PageFormat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AI tool for setting the page layout.
 */
class ChangeLayoutTool implements AITool, BaseAITool {

    /**
     * Keys are the layout ids handed to setLayout and values are the names shown to the AI. The
     * insertion order keeps the web layouts first, then the paper formats in PageFormat.FORMATS
     * order.
     */
    final static Map<String, String> layoutNames;

    static {
        Map<String, String> names = new LinkedHashMap<>();
        // The US locale scope makes getMsg return English texts, whatever the locale of the client
        // calling. try-with-resources closes the scope once the table is filled.
        try (Scope scope = ClientLocale.scope(Locale.US)) {
            names.put("web-column", MessageResources.messages.getMsg("weblayout.amongeachother"));
            names.put("web-row", MessageResources.messages.getMsg("weblayout.besideeachother"));
            names.put("web-golden-ratio", MessageResources.messages.getMsg("weblayout.goldenratio"));

            for (PageFormat format : PageFormat.FORMATS) {
                // Only formats with an id below 256 are offered. A format with id 9, for example,
                // gets the key "paper-9".
                if (format.getId() < 256) {
                    names.put("paper-" + format.getId(), format.getName());
                }
            }
        }
        // The field is assigned only once the table is complete.
        layoutNames = names;
    }

    private final AdHocAiSession editor;

    ChangeLayoutTool(@Nonnull AdHocAiSession editor) {
        this.editor = editor;
    }

    @Nonnull
    @Override
    public String getName() {
        return "change_layout";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "set the layout of the report";
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getRequiredParameters() {
        return List.of();
    }

    @Nonnull
    @Override
    public List<@Nonnull ParameterDescription> getOptionalParameters() {
        return List.of(
                new ParameterDescription("layout", "The layout of the report", ParameterType.string, layoutNames.values().toArray()),
                new ParameterDescription("landscape", "The paper orientation", ParameterType.bool)
        );
    }

    /**
     * Updates the report layout.
     *
     * @param parameter the parameters to use
     * @return null
     */
    @Nullable
    public String applyLayout(@Nonnull Map<String, Object> parameter) throws AIToolException {
        editor.onToolCall(this, parameter);

        String layout = (String) parameter.get("layout");
        Boolean landscape = BaseAITool.toBoolean(parameter.get("landscape"));
        if (layout != null) {
            for (Map.Entry<String, String> entry : layoutNames.entrySet()) {
                // Names are compared case-insensitively and the first match in table order wins. A
                // name that matches nothing leaves the layout unchanged.
                if (layout.equalsIgnoreCase(entry.getValue())) {
                    editor.setLayout(entry.getKey());
                    break;
                }
            }
        } else if (landscape == null) {
            // neither parameter is given, so the layout is reset
            editor.setLayout(null);
        }

        // Orientation is applied after the layout and independently of it, so one call can change
        // both.
        if (landscape != null) {
            editor.setLandscape(landscape);
        }
        return null;
    }

    @Nullable
    @Override
    public Object call(@Nonnull Map parameter) throws AIToolException {
        return applyLayout(parameter);
    }
}
