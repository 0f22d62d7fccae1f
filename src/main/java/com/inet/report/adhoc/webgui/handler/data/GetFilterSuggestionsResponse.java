package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Response for get filter suggestions request.
 */
@JsonData
public class GetFilterSuggestionsResponse {

    /**
     * Must not be null; an empty list means no suggestions.
     */
    @Nonnull
    private List<LocalizedKey> suggestions;

    /**
     * Default Constructor
     *
     * @param suggestions the suggestions for the filter
     */
    public GetFilterSuggestionsResponse( @Nonnull List<LocalizedKey> suggestions ) {
        this.suggestions = suggestions;
    }

}
