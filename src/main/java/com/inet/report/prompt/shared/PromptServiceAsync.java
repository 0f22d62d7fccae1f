package com.inet.report.prompt.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Date;

/**
 * The asynchronous interface for {@link PromptService}
 */
public interface PromptServiceAsync
{

    /**
     * Return the current time of the JVM.
     *
     * @param callback the callback that receives the time of the JVM
     */
    public void getTime( AsyncCallback<Date> callback );

    /**
     * @param report the report
     * @param name the fields name
     * @param parentValues the values for the parent fields
     * @param parent the parent fields
     * @param callback the call back with the values
     */
    public void getCascadingDefaultValues( String report, String name, String[] parentValues, String[] parent, AsyncCallback<String[][]> callback );
}
