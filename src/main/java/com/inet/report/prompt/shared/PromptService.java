package com.inet.report.prompt.shared;

import com.google.gwt.user.client.rpc.RemoteService;
import com.inet.annotations.InternalApi;

import java.util.Date;

/**
 * The service interface that is used by the gwt java script code of the prompt dialog to call the server.
 */
@InternalApi
public interface PromptService extends RemoteService
{
    /**
     * Return the current time of the JVM.
     *
     * @return the time
     */
    public Date getTime();

    /**
     * Get the default values of the provided field if this is a cascading field.
     *
     * @param report the report
     * @param name the fields name
     * @param parentValues the values for the parent fields
     * @param parent the parent fields
     * @return array where the first dimension is the list of values and the second only has two values - index 0 is the
     * value and index 1 is the value description
     */
    public String[][] getCascadingDefaultValues( String report, String name, String[] parentValues, String[] parent );
}
