/*
 * Unchecked exception that aborts formula evaluation when the debugger is interrupted.
 */
package com.inet.report.formula.debug;

public class DebugBreakException extends RuntimeException {

  public DebugBreakException() {
    super( "Formula interrupted by user" );
  }

}
