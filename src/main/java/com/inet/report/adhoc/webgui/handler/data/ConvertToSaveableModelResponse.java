package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;

/**
 * Response object with the saveable model of a report
 */
@JsonData
public class ConvertToSaveableModelResponse
{

    private String saveableModel;

    /**
     * Creates a new instance with the given string as saveableModel parameter
     * 
     * @param model The string that represents the model which could be zipped or not
     */
    public ConvertToSaveableModelResponse(String model)
    {
        this.saveableModel = model;
    }

}
