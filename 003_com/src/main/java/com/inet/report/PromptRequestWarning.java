package com.inet.report;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * This class has information about how prompts are shown and the content of the
 * prompts
 */
public class PromptRequestWarning extends ReportException implements Serializable
{
    Prompt[] prompts = null;

    PromptRequestWarning( String message, int errorCode, Prompt[] prompts )
    {
        super( message, errorCode );
        this.prompts = prompts;

        // log the prompts as URL parameters with masked values
        String url = "";
        for( int i = 0; i < this.prompts.length; i++ )
        {
            url = url + "&prompt" + i + "=***";
        }
        BaseUtils.info( url );
    }

    @Override
    public void printStackTrace( PrintWriter out )
    {
        out.println( getClass() + ":" + toString() );
    }

    @Override
    public void printStackTrace( PrintStream out )
    {
        out.println( getClass() + ":" + toString() );
    }

    @Override
    public String toString()
    {
        return "Prompt Request Message: [" + getErrorCode() + "] " + msg;
    }
}
