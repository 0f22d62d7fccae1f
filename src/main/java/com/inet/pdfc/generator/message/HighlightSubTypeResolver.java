/*
 * Chooses the Highlight class to build while JSON is read, going by the keys in the field mapping.
 */
package com.inet.pdfc.generator.message;

import com.inet.lib.json.JsonSubTypeResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * A resolver for {@code com.inet.pdfc.generator.message.HighlightData.Highlight} subclasses.
 */
public class HighlightSubTypeResolver implements JsonSubTypeResolver<HighlightData.Highlight> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<? extends HighlightData.Highlight> getTypeFor(Map<String, Object> jsonObject, HashMap<String, Object> fieldMapping) {
        // Only the presence of the key decides, so an "author" entry that maps to null still gives
        // AnnotationHighlight.
        if (fieldMapping.containsKey("author")) {
            return AnnotationHighlight.class;
        }
        return HighlightData.Highlight.class;
    }
}
