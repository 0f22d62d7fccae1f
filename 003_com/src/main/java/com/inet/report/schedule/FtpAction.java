/*
 * Extends FileAction so that output files are first collected under the configured path with the
 * same date/time suffix, and then uploaded one by one to an FTP server. action stamps lastRunDate,
 * collects the files, opens the connection, logs in, changes to the path if one is set, and sends
 * each file in binary mode under its bare file name. Any exception stops the run and is recorded
 * on the task under the tag "FtpAction". getErrorMessages checks only the server and port, not the
 * inherited path.
 */
package com.inet.report.schedule;

import com.inet.report.util.StreamCopier;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

import sun.net.TelnetOutputStream;
import sun.net.ftp.FtpClient;

/**
 * Reads one ore serveral created report and stores them on a ftp server
 * and path.
 */
public class FtpAction extends FileAction {
	private String server;
	/**
	 * Defaults to the standard FTP control port; setPort can replace it with any value, and
	 * getErrorMessages rejects values below 1.
	 */
	private int port = 21; // Standard-Port
	private String userName;
	private String password;

	/**
	 * Collects the output files and uploads them to the ftp server.
	 * @param task the task
	 */
	@Override
	public void action(ExecutedTask task) {
		// Set before buildDateSuffix is called so the suffix reflects this run rather than an
		// earlier one.
		lastRunDate = new Date();
		// A null path becomes "", and the check below turns it into "/", so collection always gets
		// a directory ending in a separator.
		String myPath = getPath() != null ? getPath() : "";
		if (!myPath.endsWith("\\") && !myPath.endsWith("/")) {
			myPath += "/";
		}
		try {
			if(Messages.isDebug()) {
				Messages.debug(Messages.getMsg("debug.ftpaction.temp_files_files"));
			}
			// The returned list holds local file paths; each one is opened below with
			// FileInputStream.
			ArrayList<String> copiedFiles = Messages.collectOutputFiles(task, myPath, buildDateSuffix());

			FtpClient ftp = new FtpClient();
			if(Messages.isDebug()) {
				Messages.debug(Messages.getMsgWith2Args("debug.ftpaction.open_connection", getServer()));
			}
			ftp.openServer(getServer(), getPort());
			if(Messages.isDebug()) {
				Messages.debug(Messages.getMsgWith2Args("debug.ftpaction.login", getUserName()));
			}
			ftp.login(getUserName(), getPassword());
			String pathFTP = getPath();
			// The remote directory is changed only for a non-blank path; otherwise files land in
			// the login directory.
			if(pathFTP != null && pathFTP.trim().length() != 0) {
				if(Messages.isDebug()) {
					Messages.debug(Messages.getMsgWith2Args("debug.ftpaction.change_directory", pathFTP));
				}
				ftp.cd(getPath());
			}
			if(Messages.isDebug()) {
				Messages.debug(Messages.getMsg("debug.ftpaction.start_upload"));
			}
			for(int i=0;i<copiedFiles.size();i++) {
				String filePath = copiedFiles.get(i);
				File file = new File(filePath);
				FileInputStream fileInputStream = new FileInputStream(file);
				// Binary mode is set before every put so exported report bytes are transferred
				// unchanged, without line-ending conversion.
				ftp.binary();
				// Only the file name is sent, so the upload goes into the current remote directory
				// chosen by the cd above.
				TelnetOutputStream telnetOutputStream = ftp.put(file.getName());
				StreamCopier streamCopier = new StreamCopier(fileInputStream, telnetOutputStream);
				if(Messages.isDebug()) {
					Messages.debug(Messages.getMsgWith2Args("debug.ftpaction.start_upload_file", file.getName()));
				}
				streamCopier.copyAndClose();
				if(Messages.isDebug()) {
					Messages.debug(Messages.getMsgWith2Args("debug.ftpaction.finished_upload_file", file.getName()));
				}
			}
			if(Messages.isDebug()) {
				Messages.debug(Messages.getMsg("debug.ftpaction.finished_upload"));
			}
			if(Messages.isDebug()) {
				Messages.debug(Messages.getMsgWith2Args("debug.ftpaction.close_connection", getServer()));
			}
			ftp.closeServer();
		} catch (Exception e) {
			if(Messages.isError()) {
				Messages.error(Messages.getMsgWith2Args("schedule.action.exception", Messages.getActionName(this)));
				Messages.error(e);
			}
			// Uses the exception message as the error text; the task keeps it under the action
			// tag.
			task.getTask().addExecutionError("FtpAction", e.getMessage());
		}
	}

	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}

	/**
	 * Validate the contents, if everything is set.
	 * @return the error messages.
	 */
	@Override
	public String[] getErrorMessages() {
		ArrayList<String> errList = new ArrayList<String>();
		if(server == null || server.trim().length() == 0 ) {
			errList.add(Messages.getMsg("ftpaction.err.no_server"));
		}
		if(port < 1 ) {
			errList.add(Messages.getMsgWith2Args("ftpaction.err.invalid_port", String.valueOf(port)));
		}
		// An empty array means both checks passed.
		return errList.toArray(new String[errList.size()]);
	}
	
	
	@Override
	public String toString() {
		// The summary lists server, port and user, adds the inherited text on a new line when that
		// text is not empty, and leaves out the password.
		boolean superStringIsValid = super.toString().length() > 0;
		StringBuffer buf = new StringBuffer();
		buf.append("[FtpAction] ");
		buf.append("server=");
		buf.append(server);
		buf.append(", port=");
		buf.append(port);
		buf.append(", user=");
		buf.append(userName);
		buf.append(superStringIsValid ? "\n"+super.toString() : "");
		return buf.toString();
	}
}
