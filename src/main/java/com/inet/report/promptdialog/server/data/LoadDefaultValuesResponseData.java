package com.inet.report.promptdialog.server.data;

import com.inet.annotations.JsonData;
import com.inet.report.promptdialog.server.model.PromptValue;

import java.util.List;

/**
 * JsonData holding the prompt values
 */
@JsonData
public class LoadDefaultValuesResponseData {

    /**
     * the options
     */
    private List<PromptValue> options;

    /**
     * @param options the options
     */
    public LoadDefaultValuesResponseData(List<PromptValue> options) {
        // The list is stored as given, with no copy and no null check.
        this.options = options;
    }

    /**
     * @return Returns the options.
     */
    public List<PromptValue> getOptions() {
        return options;
    }
}
