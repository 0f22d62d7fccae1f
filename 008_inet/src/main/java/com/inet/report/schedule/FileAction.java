package com.inet.report.schedule;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This action saves the report to a file.<br>
 * The path and the behaviour can be configured.
 */
public class FileAction extends ScheduleAction {

    /**
     * The path where the report is stored.<br>
     * This value must be given by the user.
     */
    private String path;

    /**
     * This value indicates if the current date should be added to the filename of the exported report.<br>
     */
    private boolean appendDate;

    /**
     * This value indicates if the current time should be added to the filename of the exported report.<br>
     */
    private boolean appendTime;

    /**
     * This value holds the format string of type {@link java.text.SimpleDateFormat} which defines the date and time
     * string added to the report file name.<br>
     * The setting is laid out as java.text.SimpleDateFormat.
     */
    private String dateFormat = null;

    /**
     * The formatter used to switch the date to a string using the default format.
     */
    private static final DateFormat dateOnlyFormat = DateFormat.getDateInstance();

    /**
     * The formatter used to switch the time to a string using the default format.
     */
    private static final DateFormat timeOnlyFormat = DateFormat.getTimeInstance();

    /**
     * The formatter used to switch date and time to a string using the default format.
     */
    private static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();

    /**
     * Date when the execution was started.<br>
     * This date is initialized with the beginning of the action.
     */
    Date executionDate = null;



    /**
     * Set the format for data and time.
     *
     * @param dateFormat The format string of type {@link java.text.SimpleDateFormat}
     */
    public void setDateFormat( String dateFormat ) {
        this.dateFormat = dateFormat;
    }

    /**
     * Get the format for data and time.
     *
     * @return The dateFormat.
     */
    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * Indicator if the date should be appended to the filename.
     *
     * @return Returns true, if the date is attached to the filename, else <code>false</code>.
     */
    public boolean isAppendDate() {
        return appendDate;
    }

    /**
     * Set if the date should be appended to the filename.
     *
     * @param appendDate The appendDate to set.
     */
    public void setAppendDate( boolean appendDate ) {
        this.appendDate = appendDate;
    }

    /**
     * Indicator if the time should be appended to the filename.
     *
     * @return Returns true, if the time is attached to the filename, else <code>false</code>.
     */
    public boolean isAppendTime() {
        return appendTime;
    }

    /**
     * Set if the time should be appended to the filename.
     *
     * @param appendTime The appendTime to set.
     */
    public void setAppendTime( boolean appendTime ) {
        this.appendTime = appendTime;
    }

    /** {@inheritDoc} */
    @Override
    public String[] getErrorMessages() {
        ArrayList errors = new ArrayList();
        if( path == null || path.trim().length() == 0 ) {
            errors.add( ScheduleUtils.localize( "fileaction.err.no_path" ) );
        } else {
            URL testURL = null;
            try {
                // Any well-formed URL passes the check without testing whether the target exists.
                testURL = new URL( path );
            } catch( MalformedURLException e ) {
                // ignore
            }
            if( testURL == null ) {
                try {
                    // A plain path passes only if it already exists at validation time.
                    File f = new File( path );
                    if( f.exists() ) {
                        testURL = f.toURI().toURL();
                    }
                } catch( MalformedURLException e1 ) {
                    // ignore
                }
                if( testURL == null ) {
                    errors.add( ScheduleUtils.formatMessage( "fileaction_err.path_not_found", new Object[] {
                            path } ) );
                }
            }
        }
        return (String[])errors.toArray( new String[errors.size()] );
    }

    /**
     * Get the path where the report is stored.
     *
     * @return The path where the report is stored to.
     */
    public String getPath() {
        return path;
    }

    /**
     * Set the path where the report is stored.
     *
     * @param path The path to set.
     */
    public void setPath( String path ) {
        this.path = path;
    }

    /**
     * Build the date and time part that is used for the filename of the exported report.<br>
     * The result depends on the settings of appendDate, appendTime and dateFormat.
     *
     * @return The date and time string, or <code>null</code> if neither date nor time is appended
     */
    String buildFileName() {
        String datePart;
        // A pattern made only of blanks counts as no pattern, so the default locale formats apply.
        boolean useFormat = dateFormat != null && dateFormat.trim().length() != 0;
        if( appendDate || appendTime ) {
            if( useFormat ) {
                // When a custom pattern is set, it alone decides the output; appendDate and
                // appendTime only switch it on.
                datePart = new SimpleDateFormat( dateFormat ).format( executionDate );
            } else if( appendDate ) {
                if( appendTime ) {
                    datePart = dateTimeFormat.format( executionDate );
                } else {
                    datePart = dateOnlyFormat.format( executionDate );
                }
            } else if( appendTime ) {
                datePart = timeOnlyFormat.format( executionDate );
            } else {
                // This branch is unreachable because the outer condition already requires one
                // flag.
                datePart = null;
            }
        } else {
            datePart = null;
        }

        // Replace characters that are not allowed in file names
        if( datePart != null ) {
            // Default locale formats can contain ':' (for example "10:15:30"), which becomes
            // "10_15_30" so it is usable in file names.
            datePart = datePart.replace( '*', '_' ).replace( '?', '_' ).replace( ':', '_' ).replace( '/', '_' ).replace( '<', '_' ).replace( '>', '_' ).replace( '\\', '_' ).replace( '|', '_' ).replace( '"', '_' );
        }
        return datePart;
    }

    /** {@inheritDoc} */
    @Override
    public void action( ExecutedTask task ) {

        // The date is set before buildFileName runs, because buildFileName formats executionDate.
        executionDate = new Date();

        String path = this.path;
        // A trailing separator is ensured so collectOutputFiles can append file names directly. A
        // null path throws NullPointerException here, before the try block.
        if( !path.endsWith( "\\" ) && !path.endsWith( "/" ) ) {
            path += "/";
        }

        try {
            if( ScheduleUtils.isDebugEnabled() ) {
                ScheduleUtils.logDebug( (Object)ScheduleUtils.localize( "debug.fileaction.files" ) );
            }

            ScheduleUtils.collectOutputFiles( task, path, buildFileName() );
        } catch( Exception e ) {
            if( ScheduleUtils.isErrorEnabled() ) {
                ScheduleUtils.logError( (Object)ScheduleUtils.localizeWithArg( "schedule.action.exception", ScheduleUtils
                        .getActionName( this ) ) );
                ScheduleUtils.logError( e );
            }
            // Failures are recorded on the task instead of being thrown, so the remaining actions
            // can still run.
            task.getTask().addExecutionError( "FileAction", e.getMessage() );
        }
    }

    /**
     * Get a string representation of this action.<br>
     * The string contains a representation of the current state.
     *
     * @return The string representation of this action.
     */
    @Override
    public String toString() {
        // The base text is added on a new line only when it is not empty.
        boolean showBase = super.toString().length() > 0;
        StringBuffer buf = new StringBuffer();
        buf.append( "[FileAction] " );
        buf.append( "path=" );
        buf.append( path );
        buf.append( ", appendDate=" );
        buf.append( appendDate );
        buf.append( ", appendTime=" );
        buf.append( appendTime );
        buf.append( showBase ? "\n" + super.toString() : "" );
        return buf.toString();
    }

}
