/*
 * Defines the task planner error codes, each with a fixed number such as 103001 for a result that
 * could not be persisted, and registers the enum with ErrorCodeHelper when the class loads.
 */
package com.inet.pdfc.taskplanner.error;

import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;

/**
 * Task planner error code.
 */
public enum PdfcTaskPlannerErrorCode implements ErrorCode{

    /**
     * Failed to persist the compare result.
     */
    FailedToPersistResult(103001);

    static {
        ErrorCodeHelper.register(PdfcTaskPlannerErrorCode.class);
    }

    private int errorCodeNumber;

    PdfcTaskPlannerErrorCode(int errorCodeNumber){
        this.errorCodeNumber = errorCodeNumber;
    }

    @Override
    public int getErrorCodeNumber(){
        return errorCodeNumber;
    }
}
