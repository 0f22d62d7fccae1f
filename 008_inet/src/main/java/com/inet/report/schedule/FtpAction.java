package com.inet.report.schedule;

import com.inet.report.util.StreamCopier;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

import sun.net.TelnetOutputStream;
import sun.net.ftp.FtpClient;

/**
 * This {@link ScheduleAction} saves the scheduled report into an ftp-server.<br>
 * This extends the {@link FileAction} and uses the {@link FileAction}-settings to create the report-files.<br>
 */
public class FtpAction extends FileAction {

    /**
     * Server to export the report to.<br>
     * Defines the server address where the outputfile is to saved to.
     */
    private String server;

    /**
     * UserName to use with the given server.
     */
    private String userName;

    /**
     * Password to use with the given server.
     */
    private String password;

    /**
     * The port on the given server.
     */
    private int port = 21;


    /** {@inheritDoc} */
    @Override
    public void action( ExecutedTask esk ) {
        executionDate = new Date();
        // Unlike FileAction, a null path is allowed here and treated as empty, giving "/".
        String path = getPath() != null ? getPath() : "";
        if( !path.endsWith( "\\" ) && !path.endsWith( "/" ) ) {
            path += "/";
        }

        try {
            if( ScheduleUtils.isDebugEnabled() ) {
                ScheduleUtils.logDebug( (Object)ScheduleUtils.localize( "debug.ftpaction.temp_files_files" ) );
            }
            String filename = buildFileName();
            // The files are written locally first under the path and then uploaded one by one.
            ArrayList filenames = ScheduleUtils.collectOutputFiles( esk, path, filename );
            FtpClient fc = new FtpClient();
            if( ScheduleUtils.isDebugEnabled() ) {
                ScheduleUtils.logDebug( (Object)ScheduleUtils.localizeWithArg( "debug.ftpaction.open_connection", getServer() ) );
            }
            fc.openServer( getServer(), getPort() );
            if( ScheduleUtils.isDebugEnabled() ) {
                ScheduleUtils.logDebug( (Object)ScheduleUtils.localizeWithArg( "debug.ftpaction.login", getUserName() ) );
            }
            fc.login( getUserName(), getPassword() );

            // The configured path, not the slash-terminated copy, is used as the remote directory,
            // and only if it is not blank.
            String loginDir = getPath();
            if( loginDir != null && loginDir.trim().length() != 0 ) {
                if( ScheduleUtils.isDebugEnabled() ) {
                    ScheduleUtils.logDebug( (Object)ScheduleUtils.localizeWithArg( "debug.ftpaction.change_directory", loginDir ) );
                }
                fc.cd( getPath() );
            }
            if( ScheduleUtils.isDebugEnabled() ) {
                ScheduleUtils.logDebug( (Object)ScheduleUtils.localize( "debug.ftpaction.start_upload" ) );
            }
            for( int i = 0; i < filenames.size(); i++ ) {
                String name = (String)filenames.get( i );
                File source = new File( name );
                // The input stream is never closed on any path shown here.
                FileInputStream reader = new FileInputStream( source );
                // Binary mode is set before each put so exported files are transferred byte for
                // byte.
                fc.binary();
                // Only the base file name is used, so files land in the current remote directory.
                TelnetOutputStream tout = fc.put( source.getName() );
                StreamCopier fc2 = new StreamCopier( reader, tout );
                if( ScheduleUtils.isDebugEnabled() ) {
                    ScheduleUtils.logDebug( (Object)ScheduleUtils.localizeWithArg( "debug.ftpaction.start_upload_file", source.getName() ) );
                }
                fc2.copy();
                if( ScheduleUtils.isDebugEnabled() ) {
                    ScheduleUtils.logDebug( (Object)ScheduleUtils.localizeWithArg( "debug.ftpaction.finished_upload_file", source.getName() ) );
                }
            }
            if( ScheduleUtils.isDebugEnabled() ) {
                ScheduleUtils.logDebug( (Object)ScheduleUtils.localize( "debug.ftpaction.finished_upload" ) );
            }
            if( ScheduleUtils.isDebugEnabled() ) {
                ScheduleUtils.logDebug( (Object)ScheduleUtils.localizeWithArg( "debug.ftpaction.close_connection", getServer() ) );
            }
            // If an exception occurs earlier, this close is skipped.
            fc.closeServer();
        } catch( Exception e ) {
            if( ScheduleUtils.isErrorEnabled() ) {
                ScheduleUtils.logError( (Object)ScheduleUtils.localizeWithArg( "schedule.action.exception", ScheduleUtils
                        .getActionName( this ) ) );
                ScheduleUtils.logError( e );
            }
            // Errors are logged and recorded on the task, never rethrown.
            esk.getTask().addExecutionError( "FtpAction", e.getMessage() );
        }
    }

    /**
     * Get the Password to use with the given server.
     * 
     * @return Returns the Password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Set the Password to use with the given server.
     * 
     * @param password The Password to set.
     */
    public void setPassword( String password ) {
        this.password = password;
    }

    /**
     * Get the Server to export the report to.<br>
     * Defines the server address where the outputfile is to saved to.
     * 
     * @return Returns the Server.
     */
    public String getServer() {
        return server;
    }

    /**
     * Set the server to export the report to.
     * 
     * @param server The server address where the outputfile is to saved to.
     */
    public void setServer( String server ) {
        this.server = server;
    }

    /**
     * Get the UserName to use with the given server.
     * 
     * @return Returns the UserName.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Set the UserName to use with the given server.
     * 
     * @param userName The UserName to set.
     */
    public void setUserName( String userName ) {
        this.userName = userName;
    }

    /**
     * Set the port on the given server.
     * 
     * @param port The port to set.
     */
    public void setPort( int port ) {
        this.port = port;
    }

    /**
     * Get the port on the given server.
     * 
     * @return Returns the port.
     */
    public int getPort() {
        return port;
    }

    /** {@inheritDoc} */
    @Override
    public String[] getErrorMessages() {
        ArrayList errors = new ArrayList();
        if( server == null || server.trim().length() == 0 ) {
            errors.add( ScheduleUtils.localize( "ftpaction.err.no_server" ) );
        }
        // Only ports below 1 are rejected; values above 65535 pass this check.
        if( port < 1 ) {
            errors.add( ScheduleUtils.localizeWithArg( "ftpaction.err.invalid_port", String.valueOf( port ) ) );
        }
        // Unlike FileAction, the path is not validated here.
        return (String[])errors.toArray( new String[errors.size()] );
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // The password is left out of the text on purpose, so it does not show up in logs.
        boolean showBase = super.toString().length() > 0;
        StringBuffer buf = new StringBuffer();
        buf.append( "[FtpAction] " );
        buf.append( "server=" );
        buf.append( server );
        buf.append( ", port=" );
        buf.append( port );
        buf.append( ", user=" );
        buf.append( userName );
        buf.append( showBase ? "\n" + super.toString() : "" );
        return buf.toString();
    }

}
