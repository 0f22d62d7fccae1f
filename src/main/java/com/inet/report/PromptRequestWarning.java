package com.inet.report;

import com.inet.report.prompt.Prompt;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Special exception for a prompt request.
 */
public class PromptRequestWarning extends ReportException implements Serializable {

    private final Prompt[] prompts;

    /**
     * Creates the Exception
     * @param ex the message
     * @param number the error number
     * @param prompts the requested prompts
     */
    PromptRequestWarning( String ex, int number, Prompt[] prompts ) {
        super( ex, number );
        this.prompts = prompts;
        String params = "";
        // Builds a log line like "&prompt0=***&prompt1=***"; the values are masked. A null array
        // throws here.
        for( int i = 0; i < prompts.length; i++ ) {
            params += "&prompt" + i + "=***";
        }
        BaseUtils.info( params );
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        // Prints a single line with class and message instead of stack frames.
        s.println( this.getClass() + ":" + toString() );
    }
    @Override
    public void printStackTrace(PrintStream s ) {
        s.println( this.getClass() + ":" + toString() );
    }

    @Override
    public String toString() {
        return "Prompt Request Message: [" + getErrorCode() + "]" + " " + msg;
    }

    /**
     * @return List of missing Prompts
     */
    public String getMissingPrompts() {
        // Comma-separated names of used prompts that still have no value, such as "From, To". The
        // result is empty if none are missing.
        StringBuilder sb = new StringBuilder();
        Prompt prompt;
        for( int i = 0; i < prompts.length; i++ ) {
            prompt = prompts[i];
            if (!prompt.isNotUsed() && prompt.getValue()==null ) {
                if( sb.length()>0) {
                    sb.append(", ");
                }
                sb.append( prompt.getName() );
            }
        }
        return sb.toString();
    }

    /**
     * Gives the Prompts.
     * @return Returns the prompts.
     */
    public Prompt[] getPrompts() {
        // The array itself is returned, so changes made by the caller are seen by this warning.
        return prompts;
    }

}
