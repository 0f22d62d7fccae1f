/*
 * Wraps the stream logger so that Throwables logged while an engine is current are passed in full
 * only a limited number of times, then reduced to their text; instances are cached one per prefix.
 */
package com.inet.report;

import java.text.SimpleDateFormat;

public final class ThrottledLogger extends StaticStreamLogger {
	private ThrottledLogger(String prefix) {
		super(prefix);
	}
	
	public static StaticStreamLogger getInstance(String prefix) {
		StaticStreamLogger ret;
		
		synchronized(loggers) {
			// Lookup and insert happen under the lock on the shared map, so one prefix yields one
			// instance.
			if((ret = (StaticStreamLogger)loggers.get(prefix)) == null) {
				loggers.put(prefix, ret = new ThrottledLogger(prefix));
			}
		}
		
		if(dateFormat == null)
			dateFormat = new SimpleDateFormat("M/d H:mm:ss");
		
		return ret;
	}
	
	public final void error(Object o) {
		if(o instanceof Throwable)
			logLimitedError((Throwable)o);
		else
			super.error(o);
	}
	
	private void logLimitedError(Throwable t) {
		Engine engine;
		
		// Reads, then increments, the engine's render counter, which warnings share: calls 1 to 10
		// pass the Throwable, from the 11th only String.valueOf(t).
		if((engine = ReportViewerSupport.getCurrentEngine()) != null && engine.renderCount++ >= 10)
			super.error(String.valueOf(t));
		else
			super.error(t);
	}
	
	public final void warn(Object o) {
		if(o instanceof Throwable)
			logLimitedWarning((Throwable)o);
		else
			super.warn(o);
	}
	
	private void logLimitedWarning(Throwable t) {
		Engine engine;
		
		if((engine = ReportViewerSupport.getCurrentEngine()) != null && engine.renderCount++ >= 10)
			super.warn(String.valueOf(t));
		else
			super.warn(t);
	}
	
	public final void printStackTrace(Throwable t) {
		Engine engine;
		
		if((engine = ReportViewerSupport.getCurrentEngine()) == null)
			super.error(t);
		else
		{
			// Counts 0 to 9 log the full Throwable; at 10 it is logged plus a notice, from 11 on
			// only its toString text.
			int cnt = engine.pendingCount;
			engine.pendingCount = cnt + 1;
			
			if(cnt < 10)
				super.error(t);
			else if(cnt == 10) {
				super.error(t);
				super.info("stack trace disabled for further errors");
			} else
				super.error(t.toString());
		}
	}
}
