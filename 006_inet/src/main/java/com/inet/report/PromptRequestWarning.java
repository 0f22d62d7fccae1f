package com.inet.report;

import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.prompt.Prompt;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Exception that indicates missing prompting parameters. This exception is used by the report engine to inform outside classes
 * that a prompting fields need parameters.
 *
 */
public class PromptRequestWarning extends ReportException implements Serializable
{
  private final Prompt[] prompts;

  PromptRequestWarning( String msg, int messageId, Prompt[] prompts )
  {
    // The prompts array must not be null. Every prompt is logged with a masked value. Example:
    // two prompts give "&prompt0=***&prompt1=***".
    super( ReportErrorCode.NeedPrompts.getMsg( new Object[]{ msg } ), messageId );
    this.prompts = prompts;
    String log = "";
    for( int i = 0; i < prompts.length; i++ )
    {
      log += "&prompt" + i + "=***";
    }
    BaseUtils.info( log );
  }

  /**
   * @see com.inet.report.ReportException#printStackTrace(java.io.PrintWriter)
   */
  @Override
  public void printStackTrace( PrintWriter s )
  {
    // Prints only the class and the warning text, without a stack trace.
    s.println( getClass() + ":" + toString() );
  }

  /**
   * @see com.inet.report.ReportException#printStackTrace(java.io.PrintStream)
   */
  @Override
  public void printStackTrace( PrintStream s )
  {
    s.println( getClass() + ":" + toString() );
  }


  /**
   * Returns the information about warning.
   * @return the warning message
   */
  @Override
  public String toString()
  {
    return "Prompt Request Message: [" + getErrorCode() + "] " + getMessage();
  }

  /**
   * Returns a string representation of missing prompt names.
   *
   * @return all missing required prompts
   */
  public String getMissingPrompts()
  {
    StringBuilder builder = new StringBuilder();
    for( int i = 0; i < prompts.length; i++ )
    {
      Prompt prompt = prompts[i];
      // Unused prompts and prompts that already have a value are skipped. The result is
      // comma-separated, or empty when nothing is missing.
      if( prompt.isNotUsed() || prompt.getValue() != null )
      {
        continue; // prompt is not used or has already a value
      }
      if( builder.length() > 0 )
      {
        builder.append( ", " );
      }
      builder.append( prompt.getName() );
    }
    return builder.toString();
  }

  /**
   * Gets the prompts. Some of them may be missing the input values.
   *
   * @return the prompts
   */
  public Prompt[] getPrompts()
  {
    // Returns the same array that was passed to the constructor.
    return prompts;
  }
}
