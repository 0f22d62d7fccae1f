/*
 * Names the template to load. A null id requests a blank new template, and duplicate keeps all
 * settings but clears the name.
 */
package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class GetTemplateFieldsRequest {

    private GUID templateId;

    private boolean duplicate;

    @SuppressWarnings("unused")
    private GetTemplateFieldsRequest() {
        // for JSON deserialization
    }

    public GUID getTemplateId() {
        return templateId;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

}
