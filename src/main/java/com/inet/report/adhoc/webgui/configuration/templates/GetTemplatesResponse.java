package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Wraps the template previews, already sorted with editable templates first.
 */
@JsonData
public class GetTemplatesResponse {

    private List<@Nonnull TemplatePreview> previews;

    public GetTemplatesResponse(List<@Nonnull TemplatePreview> previews) {
        super();
        this.previews = previews;
    }

}
