package com.inet.report;

import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.prompt.Prompt;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 *  Eine Exception, die mitteilt, dass fehlende prompts gefüllt werden müssen.
 */
public class PromptRequestException extends ReportException implements Serializable
{
    private final Prompt[] prompts;

    /**
     * Erzeugt die Meldung, dass eins oder mehr Prompts für den Report nötig sind.
     *
     * @param p_parameterStringException      der Text, der in die Meldung eingesetzt wird
     * @param p_errorNo                       die ErrorNo des Reports
     * @param prompts                         die benötigten Prompts
     */
    PromptRequestException( String p_parameterStringException, int p_errorNo, Prompt[] prompts) {
      // The given text is inserted into the NeedPrompts message; the prompts array is kept as
      // passed, without a copy.
      super(ReportErrorCode.NeedPrompts.getMsg(new Object[]{p_parameterStringException}),p_errorNo);
      this.prompts = prompts;

      // Builds a string such as "&prompt0=a&prompt1=b" just for the info log. A null array or null
      // element throws here.
      String parameterString = "";
      for( int indexParam=0; indexParam < prompts.length; indexParam++ )
      {
         parameterString+="&prompt"+indexParam+"="+prompts[indexParam].getValue();
      }
      BaseUtils.info(parameterString);
    }

    /**
     * Gibt statt eines StackTraces nur Klasse und Meldung aus.
     *
     * @param   s   der Stream für die Ausgabe
     */
    @Override
    public void printStackTrace( PrintWriter s ) {
        // Both overloads print one line in place of a stack trace, because this exception carries
        // a prompt request rather than an error.
        s.println( getClass() + ":" + toString() );
    }

    /**
     * Gibt statt eines StackTraces nur Klasse und Meldung aus.
     *
     * @param   s   der Stream für die Ausgabe
     */
    @Override
    public void printStackTrace( PrintStream s )  {
        s.println( getClass() + ":" + toString() );
    }

     /**
      * Liefert eine Zeichenkette, die diese Exception beschreibt.
      *
      * @return  ein String-Objekt, das die Exception beschreibt.
      */
    @Override
    public String toString() {
        return "Prompt Request Message: ["+getErrorCode()+"] " + getMessage();
    }

    public Prompt[] getPrompts() {
      return prompts;
    }

}
