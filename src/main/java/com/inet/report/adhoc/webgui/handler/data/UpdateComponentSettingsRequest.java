package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;

/**
 * Request for component settings update.
 */
@SuppressWarnings("unused") // Sometimes the IDE reports non used attributes, but they are serialized and used in the frontend
@JsonData
public class UpdateComponentSettingsRequest {
    /**
     * The new complexity for which the component settings are returned.
     */
    private ComponentComplexity complexity;

    /*
     * Nothing to do here. Just for JSon deserialisation.
     */
    private UpdateComponentSettingsRequest() {
    }

    /**
     * The new component complexity
     *
     * @return the new component complexity
     */
    public ComponentComplexity getComplexity() {
        return this.complexity;
    }
}
