package com.inet.report.schedule;

import com.inet.report.list.StringList;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Schedule action which copies generated reports to the local or common file system. 
 */
public class FileAction extends ScheduleAction {

    private String path;
    private boolean appendDate;
    private boolean appendTime;
    private String dateFormat = null;
    /**
     * These formatters are shared by all instances; DateFormat is not synchronized, so concurrent
     * buildFileName calls can interfere.
     */
    private static final DateFormat dateFormatter = DateFormat.getDateInstance();
    private static final DateFormat timeFormatter = DateFormat.getTimeInstance();
    private static final DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance();
    /**
     * Set at the start of action; buildFileName needs it to be non-null whenever a date or time is
     * appended.
     */
    Date executionDate = null;

    /**
     * Sets the name format used when appending dates or times.
     * 
     * @param format format according to the formats used by SimpleDateFormat
     */
    public void setDateFormat(String format) {
        this.dateFormat = format;
    }
    
    /**
     * Gets the name format used when appending dates or times.
     * 
     * @return format according to the formats used by SimpleDateFormat or null for
     * using the default format date.
     */
    public String getDateFormat() {
        return this.dateFormat;
    }
    
    /**
     * Gets whether to append the execution date to the generated file name(s) or not.
     * 
     * @return <CODE>true</CODE> the date should be appended otherwise <CODE>false</CODE>
     */
    public boolean isAppendDate() {
        return appendDate;
    }

    /**
     * Sets whether to append the execution date to the generated file name(s) or not.
     * 
     * @param appendDate <CODE>true</CODE> the date should be appended otherwise <CODE>false</CODE>
     */
    public void setAppendDate(boolean appendDate) {
        this.appendDate = appendDate;
    }

    /**
     * Gets whether to append the execution time to the generated file name(s) or not.
     * 
     * @return <CODE>true</CODE> the time should be appended otherwise <CODE>false</CODE>
     */
    public boolean isAppendTime() {
        return appendTime;
    }

    /**
     * Sets whether to append the execution time to the generated file name(s) or not.
     * 
     * 
     * @param appendTime <CODE>true</CODE> the time should be appended otherwise <CODE>false</CODE>
     */
    public void setAppendTime(boolean appendTime) {
        this.appendTime = appendTime;
    }

    /**
     * {@inheritDoc}
     */
    public String[] getErrorMessages() {
        StringList definedErrors = new StringList();
        // An empty or blank path is reported before any URL or file check.
        if (path == null || path.trim().length() == 0) {
            definedErrors.add(ScheduleUtil.getText("fileaction.err.no_path"));
        } else {
            URL url = null;
            try {
                // The path is accepted as a URL first; only if that fails is it checked as an
                // existing local file or directory.
                url = new URL(path);
            } catch (MalformedURLException e) {
                // only checking and logging
            }
            if (url == null) {
                try {
                    File f = new File(path);
                    if (f.exists()) {
                        url = f.toURL();
                    }
                } catch (MalformedURLException e) {
                    // only checking and logging
                }
                if (url == null) {
                    definedErrors.add(ScheduleUtil.getText("fileaction_err.path_not_found",
                                                           new Object[] { path }));
                }
            }
        }
        return definedErrors.toArray();
    }

    /**
     * Gets the target path.
     * 
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the target path.
     * 
     * @param path the path
     */
    public void setPath(String path) {
        this.path = path;
    }

    final String buildFileName() {
        boolean dateSet = false;
        String name = null;
        // A custom pattern applies only if it is non-blank and at least one append flag is set; it
        // then replaces both default formats.
        boolean dateFormatSet = dateFormat != null && dateFormat.trim().length() != 0;
        if ((appendDate || appendTime) && dateFormatSet) {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            name = format.format(executionDate);
            dateSet = true;
        }
        // Without a custom pattern: both flags give date and time, one flag gives only that part,
        // and neither gives null, meaning no suffix.
        if (!dateSet) {
            if (appendDate) {
                if (appendTime) {
                    name = dateTimeFormatter.format(executionDate);
                } else {
                    name = dateFormatter.format(executionDate);
                }
            } else {
                if (appendTime) {
                    name = timeFormatter.format(executionDate);
                }
            }
        }
        
        // replace characters which are not allowed in file names
        if (name != null) {
            // Replaces characters that are not allowed in file names, e.g. a time "10:15:00"
            // becomes "10_15_00".
            name = name.replace('*', '_');
            name = name.replace('?', '_');
            name = name.replace(':', '_');
            name = name.replace('/', '_');
            name = name.replace('<', '_');
            name = name.replace('>', '_');
            name = name.replace('\\', '_');
            name = name.replace('|', '_');
            name = name.replace('"', '_');
        }
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public void action(ExecutedTask task) {
        executionDate = new Date();
        String savePath = path;
        // A trailing separator is ensured, so "/out" becomes "/out/" before file names are
        // appended; a null path throws here, outside the try block.
        if (!savePath.endsWith("\\") && !savePath.endsWith("/")) {
            savePath += "/";
        }
        try {
            if (ScheduleUtil.isDebug()) {
                ScheduleUtil.logDebug((Object) ScheduleUtil.getText("debug.fileaction.files"));
            }
            ScheduleUtil.collectFiles(task, savePath, buildFileName());
        } catch (Exception e) {
            if (ScheduleUtil.isLogging()) {
                ScheduleUtil.logError((Object) ScheduleUtil.getText("schedule.action.exception",
                                                           ScheduleUtil.describe(this)));
                ScheduleUtil.logError(e);
            }
            task.getTask().addExecutionError("FileAction", e.getMessage());
        }
    }

    public String toString() {
        // The parent's text is appended on a new line only when it is non-empty.
        boolean superString = super.toString().length() > 0;
        StringBuffer out = new StringBuffer();
        out.append("[FileAction] ");
        out.append("path=");
        out.append(path);
        out.append(", appendDate=");
        out.append(appendDate);
        out.append(", appendTime=");
        out.append(appendTime);
        out.append(superString ? "\n" + super.toString() : "");
        return out.toString();
    }
}
