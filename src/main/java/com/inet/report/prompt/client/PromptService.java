/*
 * GWT RPC contract for the prompt dialog: it returns the server time and the cascading default
 * values of a field.
 */
package com.inet.report.prompt.client;

import com.google.gwt.user.client.rpc.RemoteService;

import java.util.Date;

public interface PromptService extends RemoteService {
  Date getTime();
  String[][] getCascadingDefaultValues(String reportFile, String fieldToFill, String[] values, String[] names);
}
