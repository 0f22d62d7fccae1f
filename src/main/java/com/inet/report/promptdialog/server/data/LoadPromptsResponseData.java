package com.inet.report.promptdialog.server.data;

import com.inet.annotations.JsonData;
import com.inet.report.promptdialog.server.model.PromptModel;

import java.util.List;

/**
 * ResponseData with the prompts,
 * it is the data for the response from server to client
 */
@JsonData
public class LoadPromptsResponseData {

    /**
     * the prompts
     */
    private List<PromptModel> prompts;

    /**
     * @param prompts the prompts
     */
    public LoadPromptsResponseData(List<PromptModel> prompts) {
        // The list is stored as given, with no copy and no null check.
        this.prompts = prompts;
    }

    /**
     * @return Returns the prompts.
     */
    public List<PromptModel> getPrompts() {
        return prompts;
    }
}
