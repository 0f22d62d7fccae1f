/*
 * Uploads the files a scheduled execution produced to an FTP server, reusing FileAction's path,
 * date and time naming settings. action first collects the output files through
 * ScheduleUtil.collectFiles, then connects, logs in, optionally changes directory and uploads each
 * file in binary mode under its bare file name. Server, user, password and port are plain bean
 * properties read during action. Any failure is logged and recorded as an execution error on the
 * task instead of being thrown.
 */
package com.inet.report.schedule;

import com.inet.report.list.StringList;
import com.inet.report.util.StreamCopier;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import sun.net.TelnetOutputStream;
import sun.net.ftp.FtpClient;

/**
 * Schedule action which uploads generated reports to an FTP server. 
 */
public class FtpAction extends FileAction {

    private String server;
    private String userName;
    private String password;
    /**
     * Defaults to 21, the standard FTP control port.
     */
    private int port = 21;

    /**
     * {@inheritDoc}
     */
    public void action(ExecutedTask task) {
        // Must be set before buildFileName below, which formats this timestamp into the appended
        // date or time suffix.
        executionDate = new Date();
        // A null path becomes "" and then "/", so collectFiles always receives a path ending in a
        // separator; for example "reports" becomes "reports/".
        String savePath = getPath() != null ? getPath() : "";
        if (!savePath.endsWith("\\") && !savePath.endsWith("/")) {
            savePath += "/";
        }
        try {
            if (ScheduleUtil.isDebug()) {
                ScheduleUtil.logDebug((Object) ScheduleUtil.getText("debug.ftpaction.temp_files_files"));
            }
            // The returned list holds the names of the files that are opened locally and uploaded
            // in the loop below.
            StringList files = ScheduleUtil.collectFiles(task, savePath, buildFileName());
            FtpClient ftpClient = new FtpClient();
            if (ScheduleUtil.isDebug()) {
                ScheduleUtil.logDebug((Object) ScheduleUtil.getText("debug.ftpaction.open_connection",
                                                           getServer()));
            }
            // Connection and login happen only after the files are collected, so a failure while
            // collecting never opens a connection.
            ftpClient.openServer(getServer(), getPort());
            if (ScheduleUtil.isDebug()) {
                ScheduleUtil.logDebug((Object) ScheduleUtil.getText("debug.ftpaction.login",
                                                           getUserName()));
            }
            ftpClient.login(getUserName(), getPassword());
            String path = getPath();
            // With a blank path the upload goes to the login directory; otherwise the server
            // changes to the path as configured, without the added separator.
            if (path != null && path.trim().length() != 0) {
                if (ScheduleUtil.isDebug()) {
                    ScheduleUtil.logDebug((Object) ScheduleUtil.getText("debug.ftpaction.change_directory",
                                                           path));
                }
                ftpClient.cd(getPath());
            }
            if (ScheduleUtil.isDebug()) {
                ScheduleUtil.logDebug((Object) ScheduleUtil.getText("debug.ftpaction.start_upload"));
            }

            for (int i = 0; i < files.size(); i++) {
                String fileName = files.get(i);
                File f = new File(fileName);
                FileInputStream inputStream = new FileInputStream(f);
                // Binary mode is requested before every put so report bytes are transferred
                // unchanged.
                ftpClient.binary();
                // Only the last name component is used remotely; for example a local
                // "/tmp/out/r1.pdf" is stored as "r1.pdf" in the current remote directory.
                TelnetOutputStream outputStream = ftpClient.put(f.getName());
                StreamCopier copier = new StreamCopier(inputStream, outputStream);
                if (ScheduleUtil.isDebug()) {
                    ScheduleUtil.logDebug((Object) ScheduleUtil.getText("debug.ftpaction.start_upload_file",
                                                               f.getName()));
                }
                copier.copy();
                if (ScheduleUtil.isDebug()) {
                    ScheduleUtil.logDebug((Object) ScheduleUtil.getText("debug.ftpaction.finished_upload_file",
                           f.getName()));
                }
            }
            if (ScheduleUtil.isDebug()) {
                ScheduleUtil.logDebug((Object) ScheduleUtil.getText("debug.ftpaction.finished_upload"));
            }
            if (ScheduleUtil.isDebug()) {
                ScheduleUtil.logDebug((Object) ScheduleUtil.getText("debug.ftpaction.close_connection",
                                                           getServer()));
            }
            ftpClient.closeServer();
        } catch (Exception e) {
            // An exception at any step stops the remaining uploads, is logged when logging is on,
            // and its message is added to the task under the key "FtpAction".
            if (ScheduleUtil.isLogging()) {
                ScheduleUtil.logError((Object) ScheduleUtil.getText("schedule.action.exception",
                                                           ScheduleUtil.describe(this)));
                ScheduleUtil.logError(e);
            }
            task.getTask().addExecutionError("FtpAction", e.getMessage());
        }
    }

    /**
     * Gets the FTP password.
     * 
     * @return the password
     */
    public String getPassword() {
        return password;
    }
    
    /**
     * Sets the FTP password.
     * 
     * @param password the password
     */
    public void setPassword(String password) {
        this.password = password;
    }


    /**
     * Gets the FTP server.
     * 
     * @return the FTP server
     */
    public String getServer() {
        return server;
    }

    /**
     * Sets the FTP server.
     * 
     * @param server the FTP server
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Gets the FTP user name.
     * 
     * @return the FTP user name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Sets the FTP user name.
     * 
     * @param userName the FTP user name
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Sets the port.
     * 
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Gets the port.
     * 
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * {@inheritDoc}
     */
    public String[] getErrorMessages() {
        // Does not call FileAction's check, so an empty path is accepted here, matching action,
        // which then stays in the login directory.
        StringList definedErrors = new StringList();
        if (server == null || server.trim().length() == 0) {
            definedErrors.add(ScheduleUtil.getText("ftpaction.err.no_server"));
        }
        // Only values below 1 are rejected; for example port 0 yields an invalid-port message
        // carrying "0".
        if (port < 1) {
            definedErrors.add(ScheduleUtil.getText("ftpaction.err.invalid_port",
                                                   String.valueOf(port)));
        }
        return definedErrors.toArray();
    }

    public String toString() {
        // The password is left out of the text, and the inherited FileAction text follows after a
        // line break, giving for example "[FtpAction] server=host, port=21, user=bob" then
        // "[FileAction] path=...".
        boolean superString = super.toString().length() > 0;
        StringBuffer out = new StringBuffer();
        out.append("[FtpAction] ");
        out.append("server=");
        out.append(server);
        out.append(", port=");
        out.append(port);
        out.append(", user=");
        out.append(userName);
        out.append(superString ? "\n" + super.toString() : "");
        return out.toString();
    }
}
