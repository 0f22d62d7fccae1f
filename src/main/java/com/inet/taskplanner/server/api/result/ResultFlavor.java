package com.inet.taskplanner.server.api.result;

/**
 * The kinds of result a job can give and a result action can take.
 */
public enum ResultFlavor
{
    /** a {@link FileResult} */
    FILE,
    /** a {@link TextResult} */
    TEXT,
    /** a {@link PrintResult} */
    PRINT
}
