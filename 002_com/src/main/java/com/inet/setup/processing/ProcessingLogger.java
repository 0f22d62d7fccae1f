/*
 * Reports exceptions to stderr and to the IzPack installer output, and builds threads that drain a
 * stream into the debug log.
 */
package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;
import com.izforge.izpack.util.Debug;

import java.io.IOException;
import java.io.InputStream;

public class ProcessingLogger {

	protected static final String SETUP_TMP_DIRECTORY = "setup_tmp";

	private AbstractUIProcessHandler handler;

	public ProcessingLogger(AbstractUIProcessHandler outputHandler) {
		this.handler = outputHandler;
	}

	/**
	 * Prints the stack trace to the standard error stream and to the output
	 * of the IzPack installer
	 * 
	 * @param e
	 *            the exception thrown while performing the setup procedure
	 */
	void printTrace(Exception e) {
		e.printStackTrace();
		String title;
		StackTraceElement[] trace;
		// Only one level of cause is unwrapped. When a cause is present, its text and frames
		// replace the outer ones in the installer output, while stderr still gets the full chained
		// trace.
		if (e.getCause() != null) {
			Throwable t = e.getCause();
			title = t.toString();
			trace = t.getStackTrace();
		} else {
			title = e.toString();
			trace = e.getStackTrace();
		}
		handler.logOutput(title, true);
		for (int i = 0; i < trace.length; i++)
			handler.logOutput(trace[i].getClassName() + "." + trace[i].getMethodName() + "("
					+ trace[i].getFileName() + ":" + trace[i].getLineNumber() + ")", true);
	}

	/**
	 * The thread is returned unstarted and as a daemon. It reads to end of stream, one char per
	 * byte, and logs in finally, so text read before an IOException still reaches the log.
	 */
	protected Thread getLogThread(String title, final InputStream logStream) {
		Thread threadError = new Thread(title) {
			@Override
			public void run() {
				StringBuilder b = new StringBuilder();
				int c;
				try {
					while ((c = logStream.read()) != -1) {
						b.append((char) c);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					Debug.log(b.toString(), getClass());
				}
			}
		};
		threadError.setDaemon(true);
		return threadError;
	}

}
