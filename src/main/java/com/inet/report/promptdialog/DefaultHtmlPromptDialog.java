/*
 * Builds the HTML page of the prompt dialog for one prompt request. It adjusts the caller's
 * `Properties` in place and collects one value for each used prompt. The remaining non-prompt
 * parameters are copied as engine properties. Both maps are written as JSON object strings into
 * template tokens, and `promptapp.html` is filled through `AngularContentService` using the
 * current session's request.
 */
package com.inet.report.promptdialog;

import com.inet.error.ErrorCode;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.JakartaServletBridge;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.report.PromptRequestWarning;
import com.inet.report.prompt.HtmlPromptDialog;
import com.inet.report.prompt.Prompt;

import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.SuppressFBWarnings;

/**
 * This dialog renders the prompts with com.inet.remote.gui.angular
 */
public class DefaultHtmlPromptDialog implements HtmlPromptDialog {

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Only well known resources are read." )
    @Override
    public String getPromptRequest(PromptRequestWarning prw, Properties params) {
        // Removing this key changes the caller's `params` object, not a copy.
        params.remove("promptonrefresh");
        // add a time based version to the request properties
        params.put("vgen", String.valueOf(System.currentTimeMillis() / 1000));

        // `init` is consumed here. Any non-empty value becomes `export_fmt`, and every value
        // except `svg` also sets `cmd=export`: `init=pdf` gives both keys, while `init=svg` gives
        // only `export_fmt=svg`.
        String output = (String)params.remove("init");
        if (!StringFunctions.isEmpty(output)) {
            if (!"svg".equals(output)) {
                params.put("cmd", "export");
            }
            params.put("export_fmt", output);
        }
        // Takes the request bound to the current session and wraps it for `createTemplate`.
        HttpServletRequest httpReq = JakartaServletBridge.wrap(SessionStore.getHttpServletRequest());

        // prepare the prompt values
        HashMap<String, String> values = new HashMap<String, String>();
        for (Prompt prompt : prw.getPrompts()) {
            // skip prompts that are not used
            if (!prompt.isNotUsed()) {
                // Each used prompt ends up with a non-null value, which the escaping loop below
                // needs because it calls `replace` on it.
                String value = prompt.getValue();
                if (value == null) {
                    // A null value with a set value of type 11 is sent as `formula:null`.
                    // Otherwise the first default value is used, and if there is none, the empty
                    // string.
                    if (prompt.isValueSet() && prompt.getValueTypeNewProt() == 11) {
                        value = "formula:null";
                    } else {
                        String[] defaultValues = prompt.getDefaultValues();
                        if (defaultValues != null && defaultValues.length > 0) {
                            value = defaultValues[0];
                        } else {
                            value = "";
                        }
                    }
                }
                // Prompts with the same name overwrite each other, so the last one wins.
                values.put(prompt.getName(), value);
            }
        }

        // copy the engine properties
        HashMap<String, String> engine = new HashMap<String, String>();
        for (Map.Entry<Object, Object> entry : params.entrySet()) {
            // Keys starting with `prompt` in any letter case are skipped, so `PromptX` and
            // `promptonrefresh` never reach the engine map.
            if (entry.getKey() != null && !entry.getKey().toString().toLowerCase().startsWith("prompt")) {
                engine.put(entry.getKey().toString(), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }

        // create the module meta data with the js files of the prompt dialog
        ModuleMetaData promptMetaData = new ModuleMetaData("", getClass().getResource("/com/inet/report/promptdialog/client/promptapp.html"));
        promptMetaData.addJsPath("promptdialog-core.js");
        promptMetaData.addJsPath("promptdialog-app.js");

        HashMap<String, String> tokens = new HashMap<>();
        // Falls back to `reports` when `report` is missing or empty; the result may still be null.
        String reportUrl = params.getProperty("report");
        if (StringFunctions.isEmpty(reportUrl)) {
            reportUrl = params.getProperty("reports");
        }
        promptMetaData.setName(reportUrl);
        tokens.put("REPORT_URL", reportUrl);
        // The JSON text is built by hand. Backslashes are escaped first so the backslashes added
        // later are not doubled, and `/` becomes `\/`: `a"b/c` turns into `a\"b\/c`. Entry order
        // follows `HashMap` iteration.
        StringBuilder buildValues = new StringBuilder("{");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // A comma is written only once something beyond the opening brace has been appended.
            if (buildValues.length() > 1) {
                buildValues.append(",");
            }
            buildValues.append("\"");
            buildValues.append(entry.getKey().replace("\\", "\\\\").replace("/", "\\/").replace("\"", "\\\""));
            buildValues.append("\":\"");
            buildValues.append(entry.getValue().replace("\\", "\\\\").replace("/", "\\/").replace("\"", "\\\""));
            buildValues.append("\"");
        }
        buildValues.append("}");
        StringBuilder buildProperties = new StringBuilder("{");
        for (Map.Entry<String, String> entry : engine.entrySet()) {
            if (buildProperties.length() > 1) {
                buildProperties.append(",");
            }
            buildProperties.append("\"");
            buildProperties.append(entry.getKey().replace("\\", "\\\\").replace("/", "\\/").replace("\"", "\\\""));
            buildProperties.append("\":\"");
            buildProperties.append(entry.getValue().replace("\\", "\\\\").replace("/", "\\/").replace("\"", "\\\""));
            buildProperties.append("\"");
        }
        buildProperties.append("}");
        tokens.put("INITIAL_PROMPT_VALUES", buildValues.toString());
        tokens.put("INITIAL_ENGINE_PROPERTIES", buildProperties.toString());

        // Any `Throwable` is logged and passed to `ErrorCode.throwAny`. The trailing null is
        // returned only if that call returns normally.
        try {
            URLConnection connection = promptMetaData.getInnerContentResource().openConnection();
            // The try-with-resources block closes the template stream after it has been read as
            // UTF-8.
            try (InputStream template = AngularContentService.createTemplate(httpReq, tokens, connection, promptMetaData)) {
                return IOFunctions.readString(template, StandardCharsets.UTF_8);
            }
        } catch (Throwable e) {
            LogManager.getApplicationLogger().error(e);
            ErrorCode.throwAny(e);
        }
        return null;
    }

}
