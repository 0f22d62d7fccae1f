package com.inet.report.prompt.shared;

import com.google.gwt.user.client.rpc.RemoteService;
import com.inet.report.SkipDotNetCapitalizing;

import java.util.Date;

/**
 * A service to get values for prompting.
 */
@SkipDotNetCapitalizing
public interface PromptService extends RemoteService {

	/**
	 * Returns the current time as seen by the service; it takes no arguments, so the value only
	 * reflects the serving side.
	 */
	public Date getTime();

    /**
     * Request values for a parameter.
     * 
     * @param context context to identify usage
     * @param parameterName the parameter name
     * @param currentValues the current values
     * @param relatingParamIDs relating id's
     * @return value list
     */
	public String[][] getCascadingDefaultValues(String context, String parameterName, String[] currentValues, String[] relatingParamIDs);
}
