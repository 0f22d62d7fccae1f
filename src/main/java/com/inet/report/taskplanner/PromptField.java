package com.inet.report.taskplanner;

import com.inet.lib.json.Json;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Field for the report prompts, stored as a JSON array string.
 */
public class PromptField extends Field {

    /**
     * Create a PromptField.
     *
     * @param key  The key of the field
     * @param name the translated name
     */
    public PromptField(String key, String name) {
        // The final true and the "PROMPTS" type are passed to the base Field; their meaning is
        // defined there.
        super( "PROMPTS", key, name, true );
    }

    /**
     * Replace place holder in the value String.
     * @param value the prompts stored as a JSON array string.
     * @param seriesProperties the placeholders as a map with the names and values
     * @return the prompts stored as a JSON array string with all placeholders replaced by the values.
     */
    @Override
    public String patchSeriesPlaceholderInValue(String value, Map<String, String> seriesProperties) {
        if (value == null) {
            return value;
        }
        PromptDescription[] oldPrompts = new Json().fromJson( value, PromptDescription[].class, new HashMap<>());
        for(PromptDescription d: oldPrompts) {
            d.setValue( replaceSeriesPlaceholders( d.getValue(), seriesProperties ) );
        }
        return new Json().toJson( oldPrompts );
    }

    @Override
    public String patchResultPlaceholderInValue(String value, List<JobResultContainer> results) {
        if (value == null) {
            return value;
        }
        PromptDescription[] oldPrompts = new Json().fromJson( value, PromptDescription[].class, new HashMap<>());
        for(PromptDescription description : oldPrompts) {
            description.setValue(new PlaceholderResolver(description.getValue()).addMetaData(results).resolve());
        }
        return new Json().toJson( oldPrompts );
    }
}
