package com.inet.report;

import com.inet.report.logging.StaticStreamLogger;
import com.inet.report.renderer.thread.RenderSessionHolder;

/**
 * A logger that stops logging stack traces once an engine has logged more than 10 errors.<br>
 * Looks up the engine of the current render session.
 */
public class ReportLogger2 extends StaticStreamLogger {
  private ReportLogger2(String value) {
    super( value );
  }

  /**
   * @param name The name of the logger.
   * @return The logger object.
   */
  public static StaticStreamLogger getInstance(String name) {
    // Returns whatever is cached under this name, even a logger of another StaticStreamLogger
    // type. A ReportLogger2 is created and registered only on the first request.
    StaticStreamLogger logger;
    synchronized( getLoggers() ) {
      logger = (StaticStreamLogger)getLoggers().get( name );
      if( logger == null ) {
        getLoggers().put( name, logger = new ReportLogger2( name ) );
      }
    }
    return logger;
  }

  @Override
  public void error(Object o) {
    if( o instanceof Throwable ) {
      error( (Throwable)o );
    } else {
      super.error( o );
    }
  }

  public final void error(Throwable e) {
    // Shares the loggedThrowables counter with warn(Throwable), so the limit of 10 counts errors
    // and warnings together. The counter goes up on every call while a main engine exists. Without
    // a render session it is never limited.
    Engine engine = currentMainEngine();
    //Only the first 10 errors of an engine are logged with their stack trace
    if( engine != null && engine.loggedThrowables++ >= 10 ) {
      super.error( String.valueOf( e ) );
    } else {
      super.error( e );
    }
  }

  @Override
  public void warn(Object o) {
    if( o instanceof Throwable ) {
      warn( (Throwable)o );
    } else {
      super.warn( o );
    }
  }

  public final void warn(Throwable e) {
    Engine engine = currentMainEngine();
    //Only the first 10 errors of an engine are logged with their stack trace
    if( engine != null && engine.loggedThrowables++ >= 10 ) {
      super.warn( String.valueOf( e ) );
    } else {
      super.warn( e );
    }
  }

  /**
   * Override the default behavior
   */
  @Override
  public final void printStackTrace(Throwable e) {
    Engine engine = currentEngine();
    // Without an engine or subreport info, the full trace is logged but not recorded in any status
    // and not counted.
    if( engine == null || engine.subreportInfo == null ) {
      super.error( e );
      return;
    }

    try {
      if( engine.subreportInfo.id == 0 ) { // always save as master error
        engine.getStatus().addError( new EngineError( e, 0, e.getMessage() ) );
      } else {
        // A subreport's error is stored in its parent's status, tagged with the subreport id.
        engine.getParent().getStatus().addError( new EngineError( e, engine.subreportInfo.id, e.getMessage() ) );
      }
    } catch( ReportException ex ) {
      //ignore
    }
    // Post-increment: counts 0 to 9 log full traces. Count 10 logs a full trace plus the notice.
    // From count 11 on, only toString() is logged.
    int count = engine.printedStackTraces++;
    if( count < 10 ) {
      super.error( e );
    } else if( count == 10 ) {
      super.error( e );
      super.info( "stack trace disabled for further errors" );
    } else {
      super.error( e.toString() );
    }
  }

  /**
   * Returns null when no render session is active on this thread.
   */
  static Engine currentMainEngine() {
    try {
      return RenderSessionHolder.getSession().getMainEngine();
    } catch( IllegalStateException e ) {
      // no session available
      return null;
    }
  }

  static Engine currentEngine() {
    try {
      return RenderSessionHolder.getSession().getEngine();
    } catch( IllegalStateException e ) {
      // no session available
      return null;
    }
  }
}
