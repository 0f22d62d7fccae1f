package com.inet.report;

import com.inet.report.prompt.Prompt;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Thrown if a prompt is requested.
 */
public class PromptRequestWarning extends ReportException implements Serializable {

    /**
     * The array is stored and returned as given.
     */
    private final Prompt[] prompts;

    PromptRequestWarning( final String msg, final int messageId, final Prompt[] prompts ) {
        super( msg, messageId );
        this.prompts = prompts;
        // Logs each prompt as "&promptN=***" with the value masked.
        String log = "";
        for( int i = 0; i < prompts.length; i++ ) {
            log = log + "&prompt" + i + "=***";
        }
        BaseUtils.info( log );
    }

    /**
     * @param s
     *            PrintWriter
     */
    @Override
    public void printStackTrace( PrintWriter s ) {
        s.println( getClass() + ":" + toString() );
    }

    /**
     * @param s
     *            PrintStream
     */
    @Override
    public void printStackTrace( PrintStream s ) {
        s.println( getClass() + ":" + toString() );
    }

    /**
     * The toString method gives the problem id and the message.
     *
     * @return the problem as a string.
     */
    @Override
    public String toString() {
        return "Prompt Request Message: [" + getErrorCode() + "]" + " " + getMessage();
    }

    /**
     * Returns the missing prompts of this report
     *
     * @return a string with all missing prompts
     */
    public String getMissingPrompts() {
        StringBuilder missingPrompts = new StringBuilder();
        for( int i = 0; i < prompts.length; i++ ) {
            Prompt prompt = prompts[i];
            // Counts only prompts that are used and have no value, joined with ", ".
            if( !prompt.isNotUsed() && prompt.getValue() == null ) {
                if( missingPrompts.length() > 0 ) {
                    missingPrompts.append( ", " );
                }
                missingPrompts.append( prompt.getName() );
            }
        }

        return missingPrompts.toString();
    }

    /**
     * @return Returns the prompts.
     */
    public Prompt[] getPrompts() {
        return prompts;
    }
}
