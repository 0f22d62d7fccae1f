package com.inet.html.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Simple static logger with an optional auxiliary console window.
 */
public class Logger {
	/**
	 * Levels are ordered so that a message is printed when its constant is <= logLevel. SILENT
	 * suppresses even critical output.
	 */
	public static final int SILENT = -1;
	public static final int CRITICAL = 0;
	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;

	private static int logLevel = ERROR;

	private static int errors = 0;
	private static int criticals = 0;
	private static int warnings = 0;

	private static JFrame auxDisplay;
	private static JTextPane console;
	private static boolean showTime = false;
	private static boolean showFrame = false;

	private static PrintStream errStream = System.err;
	private static PrintStream outStream = System.out;
	private static final String CRITICAL_PREFIX = "[CRITICAL] ";
	private static final String ERROR_PREFIX = "[ERROR   ] ";
	private static final String WARNING_PREFIX = "[WARNING ] ";
	private static final String INFO_PREFIX = "[info    ] ";
	private static final String DEBUG_PREFIX = "[debug   ] ";

	static {
		try {
			String debug = System.getProperty("jwebengine.debug");
			if (debug != null && "true".equalsIgnoreCase(debug.toString())) {
				logLevel = DEBUG;
			}
			debug = System.getProperty("showLogFrame");
			if (debug != null && "true".equalsIgnoreCase(debug.toString())) {
				showFrame = true;
			}
		} catch (SecurityException e) {
			// Dont use log as the class is not initialised yet
		}
	}

	/**
	 * This method checks if the given logLevel is equal or less
	 * to the current log level
	 *
	 * @param logLevel
	 * @return True if the log level matches.
	 */
	public static boolean doesLog(int logLevel) {
		return logLevel <= Logger.logLevel;
	}

	/**
	 * Log a critical message. This is displayed unless the logger is silent.
	 *
	 * @param msg
	 */
	public static final void critical(String msg) {
		// Every log call first opens the aux window if it was requested by system property but not
		// yet created.
		checkFrame();
		if (logLevel >= CRITICAL) {
			// Critical text goes to errStream while all other levels use outStream. In aux mode
			// both point to the same frame stream.
			errStream.println(CRITICAL_PREFIX + msg);
		}
		// Counters grow whatever the log level, so getCriticals() also counts messages that were
		// not printed.
		criticals++;
	}

	/**
	 * Log a critical exception. This is displayed unless the logger is silent.
	 *
	 * @param e
	 */
	public static final void critical(Throwable e) {
		checkFrame();
		if (logLevel >= CRITICAL) {
			outStream.println(CRITICAL_PREFIX + "EXCEPTION");
			e.printStackTrace(outStream);
		}
		criticals++;
	}

	/**
	 * Log a error
	 *
	 * @param msg
	 */
	public static final void error(String msg) {
		checkFrame();
		if (logLevel >= ERROR) {
			outStream.println(ERROR_PREFIX + msg);
		}
		errors++;
	}

	/**
	 * Log a error exception
	 *
	 * @param e
	 */
	public static final void error(Throwable e) {
		checkFrame();
		if (logLevel >= ERROR) {
			outStream.println(ERROR_PREFIX + "EXCEPTION");
			e.printStackTrace(outStream);
		}
		errors++;
	}

	/**
	 * Log a warning
	 *
	 * @param msg
	 */
	public static final void warning(String msg) {
		checkFrame();
		if (logLevel >= WARNING) {
			outStream.println(WARNING_PREFIX + msg);
		}
		warnings++;
	}

	/**
	 * Log a info
	 *
	 * @param msg
	 */
	public static final void info(String msg) {
		checkFrame();
		if (logLevel >= INFO) {
			outStream.println(INFO_PREFIX + msg);
		}
	}

	/**
	 * Log a debug
	 *
	 * @param msg
	 */
	public static final void debug(String msg) {
		checkFrame();
		if (logLevel >= DEBUG) {
			outStream.println(DEBUG_PREFIX + msg);
		}
	}

	/**
	 * @param logLevel the logLevel to set
	 */
	public static void setLogLevel(int logLevel) {
		Logger.logLevel = logLevel;
	}

	/**
	 * @return the logLevel
	 */
	public static int getLogLevel() {
		return logLevel;
	}

	/**
	 * Reset the logger
	 */
	public static void reset() {
		errors = 0;
		criticals = 0;
		warnings = 0;
	}

	/**
	 * @return the criticals
	 */
	public static int getCriticals() {
		return criticals;
	}

	/**
	 * @return the errors
	 */
	public static int getErrors() {
		return errors;
	}

	/**
	 * @return the warnings
	 */
	public static int getWarnings() {
		return warnings;
	}

	/**
	 * Switch to aux window only if we're actually showing the frame
	 * This is needed to show the frame via system property instead of API
	 */
	private static void checkFrame() {
		if (showFrame && auxDisplay == null) {
			setAuxConsoleMode(true);
		}
	}

	/**
	 * Activate or deactivate the auxiliary console mode. If the mode is
	 * activated the output of the logger will be redirected to the console
	 * window instead.
	 *
	 * @param activate
	 */
	public static void setAuxConsoleMode(boolean activate) {
		if (activate) {
			if (auxDisplay != null) {
				auxDisplay.setVisible(true);
				return;
			}
			auxDisplay = new JFrame("Logger AUX");
			auxDisplay.setLayout(new BorderLayout());
			auxDisplay.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					// Closing the window clears the property-driven request.
					showFrame = false;
				}
			});

			console = new JTextPane();
			console.setEditable(false);
			auxDisplay.add(new JScrollPane(console), BorderLayout.CENTER);

			JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			auxDisplay.add(south, BorderLayout.SOUTH);
			JCheckBox chkbox = new JCheckBox(new AbstractAction("Show Time") {
				public void actionPerformed(ActionEvent e) {
					showTime = !showTime;
				}
			});
			chkbox.setSelected(showTime);
			south.add(chkbox);
			// The combo index is level + 1, because SILENT is -1 and takes index 0.
			final JComboBox combo = new JComboBox(new Object[]{"Silent", "Critical", "Error", "Warning", "Info", "Debug"});
			south.add(combo);
			combo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setLogLevel(combo.getSelectedIndex() - 1);
				}
			});
			// setLogLevel accepts any int, but only SILENT..DEBUG give a valid index here. Other
			// values make setSelectedIndex throw.
			combo.setSelectedIndex(getLogLevel() + 1);

			south.add(new JButton(new AbstractAction("Clear") {
				public void actionPerformed(ActionEvent e) {
					console.setText("");
				}
			}));

			// The streams switch at once, while the frame is sized and shown later on the event
			// thread.
			errStream = new PrintStream(new FrameStream());
			outStream = errStream;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					auxDisplay.setSize(400, 400);
					auxDisplay.setVisible(true);
				}
			});
		} else {
			if (auxDisplay == null) {
				return;
			}
			// The standard streams come back at once. auxDisplay only becomes null once the queued
			// task runs, so until then an activate call just shows the old frame.
			errStream = System.err;
			outStream = System.out;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					auxDisplay.setVisible(false);
					auxDisplay.dispose();
					auxDisplay = null;
				}
			});
		}

	}

	/**
	 * This class redirect the output to the aux console.
	 *
	 */
	private static class FrameStream extends OutputStream {

		private DateFormat format = DateFormat.getTimeInstance(DateFormat.MEDIUM);

		/*
		 * (non-Javadoc)
		 *
		 * @see java.io.OutputStream#write(int)
		 */
		public void write(int b) throws IOException {
			Document doc = console.getDocument();
			try {
				// Each byte becomes one char, so multi-byte characters written this way are not
				// decoded.
				doc.insertString(doc.getLength(), new String(new char[]{(char) b}), null);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.io.OutputStream#write(byte[])
		 */
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			Document doc = console.getDocument();
			try {
				String st = new String(b, off, len);
				SimpleAttributeSet sas = null;
				// The prefixes are distinct, so at most one style applies. Info and unprefixed
				// text such as stack trace lines use the default style.
				if (st.startsWith(CRITICAL_PREFIX)) {
					sas = new SimpleAttributeSet();
					StyleConstants.setForeground(sas, Color.RED);
					StyleConstants.setBold(sas, true);
				}
				if (st.startsWith(ERROR_PREFIX)) {
					sas = new SimpleAttributeSet();
					StyleConstants.setForeground(sas, Color.RED);
				}
				if (st.startsWith(WARNING_PREFIX)) {
					sas = new SimpleAttributeSet();
					StyleConstants.setForeground(sas, Color.ORANGE);
				}
				if (st.startsWith(DEBUG_PREFIX)) {
					sas = new SimpleAttributeSet();
					StyleConstants.setForeground(sas, Color.GRAY);
				}

				// The length test keeps the time off chunks no longer than a level prefix, such as
				// a lone line separator.
				if (showTime && len > CRITICAL_PREFIX.length()) {
					doc.insertString(doc.getLength(), format.format(new Date()), sas);
				}
				doc.insertString(doc.getLength(), st, sas);

			} catch (BadLocationException e) {
				e.printStackTrace();
			}

		}

	}
}
