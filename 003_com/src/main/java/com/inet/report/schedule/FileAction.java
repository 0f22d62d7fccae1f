package com.inet.report.schedule;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads one or serveral exported reports and stores them in a directory.
 */
public class FileAction extends ScheduleAction
{
	/** Directory to save the reports. */
	private String path;

	/** Add the date to the stored file. */
	private boolean appendDate;

	/** Add the time to the stored file. */
	private boolean appendTime;

	/** The format of the date. */
	private String dateFormat = null;
	
	/** The date when the action was last run. */
	Date lastRunDate = null;

	/**
	 * These formatters use the JVM default locale. They are created once and shared by all
	 * instances.
	 */
	private final static DateFormat dateFormatter = DateFormat.getDateInstance();
	private final static DateFormat timeFormatter = DateFormat.getTimeInstance();
	private final static DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance();

	/**
	 * Set the date format.
	 * @param dateFormat Format of the date.
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * Get the date format.
	 * @return String Format of the date.
	 */
	public String getDateFormat() {
		return dateFormat;
	}
	/**
	 * Append the date to the filename?
	 * @return boolean
	 */
	public boolean isAppendDate() {
		return appendDate;
	}

	/**
	 * Append the date to the filename?
	 * @param appendDate append the date?
	 */
	public void setAppendDate(boolean appendDate) {
		this.appendDate = appendDate;
	}

	/**
	 * Append the time to the filename?
	 * @return boolean
	 */
	public boolean isAppendTime() {
		return appendTime;
	}

	/**
	 * Append the time to the filename?
	 * @param appendTime append the time?
	 */
	public void setAppendTime(boolean appendTime) {
		this.appendTime = appendTime;
	}

	/**
	 * @see ScheduleAction#getErrorMessages()
	 */
	@Override
	public String[] getErrorMessages() {
		ArrayList<String> errList = new ArrayList<String>();
		// A null or blank path gives only the no-path message. No other check runs.
		if(path == null || path.trim().length() == 0 ) {
			errList.add(Messages.getMsg("fileaction.err.no_path"));
		} else {
			URL url = null;
			try {
				// The path is accepted as soon as it parses as a URL. Otherwise it must name an
				// existing file or directory.
				url = new URL(path);
			} catch(MalformedURLException e) {
			}
			if(url == null) {
				try {
					File file = new File(path);
					if(file.exists()) {
						url = file.toURI().toURL();
					}
				} catch(MalformedURLException e) {
				}
				if(url == null) {
					errList.add(Messages.getMsg("fileaction_err.path_not_found", new Object[] {path}));
				}
			}
		}
		return errList.toArray(new String[errList.size()]);
	}

	/**
	 * Get the path to save the report.
	 * @return Path to save the report.
	 */
	public String getPath() {
		return path;
	}
	/**
	 * Set the path to save the report.
	 * @param path Path to save the report.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Build a suffix depending on the started date/time.
	 *
	 * @return The suffix
	 */
	String buildDateSuffix() {
		String suffix = null;
		boolean happyWithDateTimeFormat = false;

		// The custom format counts only if it is not blank. If either append flag is set, it
		// replaces both default formats.
		if (dateFormat != null && dateFormat.trim().length() != 0) {
			happyWithDateTimeFormat = true;
		}

		if (happyWithDateTimeFormat && (appendDate || appendTime)) {
			// lastRunDate must be set before this call. action does that first, so the suffix
			// shows the start of the current run.
			suffix = new SimpleDateFormat(dateFormat).format(lastRunDate);
		} else if (appendDate && appendTime) {
			suffix = dateTimeFormatter.format(lastRunDate);
		} else if (appendDate) {
			suffix = dateFormatter.format(lastRunDate);
		} else if (appendTime) {
			suffix = timeFormatter.format(lastRunDate);
		}

		// replace characters that can't be used in file names with an underscore
		if(suffix!=null) {
			// For example, a time formatted as "09:05" becomes "09_05".
			suffix = suffix.replace('*', '_').replace('?', '_').replace(':', '_').replace('/', '_').replace('<', '_').replace('>', '_').replace('\\', '_').replace('|', '_').replace('"', '_');
		}
		return suffix;
	}

	/**
	 * @see com.inet.report.schedule.ScheduleAction#action(ExecutedTask)
	 */
	@Override
	public void action(ExecutedTask task) {
		// This is set before the suffix is built, so every file from one run gets the same stamp.
		lastRunDate = new Date();
		String myPath = path;
		// A trailing separator is added, so file names can be appended directly. Either a
		// backslash or a slash counts as one.
		if (!myPath.endsWith("\\") && !myPath.endsWith("/")) {
			myPath += "/";
		}

		try {
			if(Messages.isDebug()) {
				Messages.debug(Messages.getMsg("debug.fileaction.files"));
			}
			Messages.collectOutputFiles(task, myPath, buildDateSuffix());
		}
		catch (Exception e) {
			if(Messages.isError()) {
				Messages.error(Messages.getMsgWith2Args("schedule.action.exception", Messages.getActionName(this)));
				Messages.error(e);
			}
			// The failure is recorded on the task rather than thrown to the caller.
			task.getTask().addExecutionError("FileAction", e.getMessage());
		}
	}

	@Override
	public String toString() {
		// The parent text is appended on a new line only if it is not empty.
		boolean superStringIsValid = super.toString().length() > 0;
		StringBuffer buf = new StringBuffer();
		buf.append("[FileAction] ");
		buf.append("path=");
		buf.append(path);
		buf.append(", appendDate=");
		buf.append(appendDate);
		buf.append(", appendTime=");
		buf.append(appendTime);
		buf.append(superStringIsValid ? "\n"+super.toString() : "");
		return buf.toString();
	}

}
