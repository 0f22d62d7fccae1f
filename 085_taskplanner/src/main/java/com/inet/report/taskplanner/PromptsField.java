package com.inet.report.taskplanner;

import com.inet.lib.json.Json;
import com.inet.taskplanner.server.api.field.Field;

import java.util.HashMap;
import java.util.Map;

/**
 * A field to handle prompt values of a report.
 * 
 */
public class PromptsField extends Field {

    /**
     * @param key the key of the field
     * @param value the value of the field
     */
    public PromptsField(String key, String value) {
        // The field type is the fixed string "PROMPTS", while key becomes the field's own key.
        super("PROMPTS", key, value, true);
    }

    /**
     * Patches the prompt values for the series.
     * 
     * @param value The prompt values
     * @param values the series placeholder
     * @return the value encoded
     */
    public String patchSeriesPlaceholderInValue(String value, Map<String, String> values) {
        if (value == null) {
            return value;
        }
        // Escape single quotes in the values used for string prompts
        Map<String, String> valuesForStrings = new HashMap<>();
        // In string prompts, a replacement is substituted inside single quotes, so quotes in the
        // series values are doubled first: O'Neil becomes O''Neil.
        values.forEach((key,val) -> {
            valuesForStrings.put(key, escapeQuotes(val));
        });

        // The value must be a JSON array of prompt descriptions; only string-type (11) prompts get
        // the escaped map.
        PromptDescription[] desc = new Json().fromJson(value, PromptDescription[].class, new HashMap<>());
        for (PromptDescription description : desc) {
            description.setValue(replaceSeriesPlaceholders(description.getValue(), description.getType() == 11 ? valuesForStrings : values));
        }
        return new Json().toJson(desc);
    }

    /**
     * This doubles every single quote, for example a'b becomes a''b. Null is returned as null, and
     * a string without quotes is returned as the same instance.
     */
    static String escapeQuotes(String val) {
        if (val == null) {
            return null;
        }
        if (val.indexOf('\'') < 0) {
            return val;
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < val.length(); i++) {
            char c = val.charAt(i);
            if (c == '\'') {
                buf.append('\'');
            }
            buf.append(c);
        }
        return buf.toString();
    }
}
