/*
 * Provides static helpers that move files to and from an SFTP server over JSch with password
 * login, list a remote directory, and check whether a login succeeds. Every public call opens its
 * own session, and none of them share state apart from the logging that is set up once when the
 * class loads. The upload and download calls both go through one private routine that connects,
 * changes into the remote directory if one is given, picks a transfer mode and loops over the
 * files. Each call closes its channel and then its session in finally blocks, and JSch failures
 * are rethrown as AbsSftpException.
 */
package obvatia.ftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.PropertyConfigurator;

public class SftpUtils {
	static {
		JSch.setLogger(new SftpLogger());
        PropertyConfigurator.configure("log4j.properties");
	}
	
	public static void uploadFiles(String sftpHost, int sftpPort, String remotePath, String sftpUserName, String sftpPassword, File[] filesToTransmitt) throws AbsSftpException {
		// Uploads each local file into the remote directory under its own name, using the plain
		// put command, which keeps the default overwrite mode.
		executeCommandOnFiles("put", sftpHost, sftpPort, remotePath, sftpUserName, sftpPassword, filesToTransmitt, null);
	}

	public static void downloadFiles(String sftpHost, int sftpPort, String remotePath, String sftpUserName, String sftpPassword, File[] filesToTransmitt, File destinationFolder) throws AbsSftpException {
		// Only the names of the given files are used, looked up on the server relative to
		// remotePath; destinationFolder must be non-null whenever the array holds any file.
		executeCommandOnFiles("get", sftpHost, sftpPort, remotePath, sftpUserName, sftpPassword, filesToTransmitt, destinationFolder);
	}
	
	/**
	 * Succeeds only if the session connects with these credentials; no channel is opened, and the
	 * session is disconnected straight away in the finally block.
	 */
	public static void testConnection(String sftpHost, int sftpPort, String sftpUserName, String sftpPassword) throws AbsSftpException {
		JSch jsch = new JSch();
		Session session   	= null;
		
		try{
			session = jsch.getSession(sftpUserName, sftpHost, sftpPort);
        	session.setPassword(sftpPassword);
        	Properties config = new Properties();
        	// Host-key checking is off, so a host that is missing from any known-hosts list does
        	// not stop the connection.
        	config.put("StrictHostKeyChecking", "no");
       	 	session.setConfig(config);
        	session.connect();
		}catch (JSchException e) {
			throw new AbsSftpException(e.getMessage(), e);
		}finally{
			 try{ 
	    	  		if (session 	!= null) { session.disconnect();
	        	  				  	}
	    	  	}catch(Exception e){
	    	  		e.printStackTrace();
	    	  	}
		}
	}
	
	/**
	 * Returns bare entry names, never paths; "." and ".." are always left out, and directories are
	 * kept only when includeFolders is true.
	 */
	public static List<String> listFiles(String sftpHost, int sftpPort, String remotePath, String sftpUserName, String sftpPassword, String filePrefix, String fileSuffix, boolean includeFolders) throws AbsSftpException {
		JSch jsch = new JSch();
		Session session   	= null;
		Channel channel   	= null;
		ChannelSftp channelSftp = null;
		List<String> fileNames = new ArrayList<String>();
		try{
		    // default path is the current remote directory
		    String path = remotePath;
		    // file prefix/suffix default to *
		    if (path == null){
		    	path = ".";
		    }

		    // A prefix or suffix that trims to "*" counts as absent; a prefix is appended
		    // untrimmed, so "ABS" gives the pattern "ABS*", and a suffix of ".txt" with no prefix
		    // gives "*.txt".
		    String filePattern = "*";
		    if (filePrefix != null && !filePrefix.trim().equals("*")){
		    	filePattern = filePrefix+filePattern;
		    }
		      
		    if (fileSuffix != null && !fileSuffix.trim().equals("*")){
		   	   filePattern += fileSuffix;
		    }
        	session = jsch.getSession(sftpUserName, sftpHost, sftpPort);
        	session.setPassword(sftpPassword);
        	Properties config = new Properties();
        	config.put("StrictHostKeyChecking", "no");
       	 	session.setConfig(config);
        	session.connect();
	        channel = session.openChannel("sftp");
	        channel.connect();
	        channelSftp = (ChannelSftp)channel;
	       
	        // With the default path ".", the pattern "ABS*" becomes "./ABS*", which ls then
	        // matches on the server; with no prefix or suffix the directory itself is listed.
	        path += filePattern.equals("*") ? "" : '/' + filePattern;
    		
    		SftpATTRS attr = null;
    		LsEntry ls = null;
    		boolean isDir = false;
    		Vector vv = channelSftp.ls(path);
    		if(vv != null) {
    		    for(int i = 0; i < vv.size(); i++) {
    		    	Object obj = vv.elementAt(i);
    		    	if(obj instanceof com.jcraft.jsch.ChannelSftp.LsEntry) {
    		    		ls = (com.jcraft.jsch.ChannelSftp.LsEntry) obj;
    		    		if (ls.getFilename()!=null){
                    		attr = ls.getAttrs();
                    		// Entries without attributes are treated as files, so they are listed
                    		// even when includeFolders is false.
                    		isDir = (attr!=null ? attr.isDir() : false);
                    		if(includeFolders || !isDir){
                    			if((ls.getFilename()!=null) && !(".".equalsIgnoreCase(ls.getFilename()) || "..".equalsIgnoreCase(ls.getFilename()))){	                    			
	                    			fileNames.add(ls.getFilename());
	                    		}
                    		}
                    	}
    		    	}
    		    }
    		}
		} catch (JSchException e) {
			throw new AbsSftpException(e.getMessage(), e);
		} catch (SftpException e) {
			throw new AbsSftpException(e.getMessage(), e);
		} finally{
			 try{ 
	    	  		// Channel and session are closed in separate try blocks, so a failure while
	    	  		// closing the channel still lets the session disconnect.
	    	  		if (channelSftp != null){ channelSftp.quit();
	    	  								  channelSftp.exit();
	    	  								}
    		}catch(Exception e){
    			e.printStackTrace();
    		}
	    	  try{ 
	    		  if (session 	!= null) { session.disconnect();
	    	  				  	  		}
	    	  }catch(Exception e){
	    		  e.printStackTrace();
	    	  }
		}
	return fileNames;
	}

	/*
	 * 
	 * ChannelSftp.OVERWRITE = 0
	 * ChannelSftp.RESUME    = 1
	 * ChannelSftp.APPEND    = 2
	 * sftpCmd: get, get-resume, get-append, put, put-resume, put-append
	 */
	private static void executeCommandOnFiles(String sftpCmd, String sftpHost, int sftpPort, String remotePath, String sftpUserName, String sftpPassword, File[] filesToTransmitt, File destinationFolder) throws AbsSftpException {
		// A null or empty array returns before any connection is attempted.
		if(filesToTransmitt == null || filesToTransmitt.length == 0){
			return;
			
		}
		JSch jsch = new JSch();
		Session session   	= null;
		Channel channel   	= null;
		ChannelSftp channelSftp = null;
		try {
			String path = remotePath;
		    // A blank remote path is treated like null, so no cd is made and transfers use the
		    // server's login directory.
		    if (path != null && path.trim().equals("")){
		    	path = null;
		    }
		    session = jsch.getSession(sftpUserName, sftpHost, sftpPort);
        	session.setPassword(sftpPassword);
        	Properties config = new Properties();
        	config.put("StrictHostKeyChecking", "no");
       	 	session.setConfig(config);
        	session.connect();
	        channel = session.openChannel("sftp");
	        channel.connect();
	        channelSftp = (ChannelSftp)channel;
	        if (path != null){
	        	// The cd must come before the loop, because both branches below resolve names
	        	// against the channel's current directory.
	        	channelSftp.cd(path);
	        }
	        // Code for SftpProgressMonitor
			SftpProgressMonitor monitor = null;
			
			// Code for mode
			int mode = 0;
			// Only the exact suffixes "-resume" and "-append" change the mode; for example "get"
			// and "put" stay at 0.
			if (sftpCmd.startsWith("get")) {
				if (sftpCmd.equals("get-resume")) {
					mode = ChannelSftp.RESUME;
				}
				else if (sftpCmd.equals("get-append")) {
					mode = ChannelSftp.APPEND;
				}
			}
			else if (sftpCmd.startsWith("put")) {          
				if (sftpCmd.equals("put-resume")) {
					mode = ChannelSftp.RESUME;
				}
				else if (sftpCmd.equals("put-append")) {
					mode = ChannelSftp.APPEND;
				}
			}
	        for (int i=0; i<filesToTransmitt.length;i++)
	        {
	        	// Any command that does not start with "get" falls through to the upload branch.
	        	if (sftpCmd.startsWith("get")) {
	        		String fileName = filesToTransmitt[i].getName();
	        		// Each remote name is taken from File.getName(), so any directory part of the
	        		// given File is ignored.
	        		channelSftp.get(fileName, destinationFolder.getAbsolutePath(), monitor, mode);
				}
				else {
					String localPath = filesToTransmitt[i].getAbsolutePath();
					String remoteDir = ".";
    				// "." here is the directory chosen by the earlier cd, and the uploaded file
    				// keeps its local name.
    				channelSftp.put(localPath, remoteDir, monitor, mode);
				}
	        }
		} catch (JSchException e) {
			// An error on one file ends the loop, so the files before it stay transferred and the
			// later ones are skipped.
			throw new AbsSftpException(e.getMessage(), e);
		} catch (SftpException e) {
			throw new AbsSftpException(e.getMessage(), e);
		} finally{
	    	  try{
	    		  if (channelSftp != null){ channelSftp.quit();
	    	  								channelSftp.exit();
	    	  								}
    	  		}catch(Exception e){
    	  			e.printStackTrace();
    	  		}
	    	  try{ 
	    		  if (session 	!= null) { session.disconnect();
	    	  				  	  		}
	    	  }catch(Exception e){
	    		  e.printStackTrace();
	    	  }
		}
	}

	private static void test(String[] args) {
		// Connection settings come from system properties sftp.host, sftp.port, sftp.user and
		// sftp.password, with the literals as fallbacks.
		String sftpHost 	= System.getProperty("sftp.host", "203.0.113.31");
		int sftpPort 		= Integer.getInteger("sftp.port", 10021);
		String remotePath 	= ".";
		String sftpUserName = System.getProperty("sftp.user", "sftpuser");
		String sftpPassword = System.getProperty("sftp.password", "<PASSWORD>");
		
		File[] filesToTransmitt = null;
		JSch.setLogger(new SftpLogger());
        PropertyConfigurator.configure("log4j.properties");
		
        try{
        	// If the login check fails, the run stops; after that, each phase has its own try
        	// block, so a failed listing or upload does not stop the later steps.
        	SftpUtils.testConnection(sftpHost, sftpPort, sftpUserName, sftpPassword);
        }catch(Exception e){
        	e.printStackTrace();
        	return;
        }
        try{
        	// The first listing includes folders and the second lists only files whose names start
        	// with "ABS"; both results are discarded.
        	SftpUtils.listFiles(sftpHost, sftpPort, null, sftpUserName, sftpPassword, null, null, true);
        	System.out.println("----------------------");
        	SftpUtils.listFiles(sftpHost, sftpPort, null, sftpUserName, sftpPassword, "ABS", null, false);
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        
        /**
         * Upload testing
         */
        try{
    		filesToTransmitt = new File[5];
    		filesToTransmitt[0] = new File("D:\\ANALIZE\\20011070\\CONSIGNMENTNOTE.doc");
    		filesToTransmitt[1] = new File("D:\\ANALIZE\\20011070\\ABSsolute Test Case Specification 20011070.docx");
    		filesToTransmitt[2] = new File("D:\\ANALIZE\\20011070\\emailsettingsDlg.doc");
    		filesToTransmitt[3] = new File("D:\\ANALIZE\\20011070\\ABSSolute Estimation SR502974.xls");
    		filesToTransmitt[4] = new File("D:\\ANALIZE\\20010951zip.zip");
    		// The download step below asks for these same names, so it fetches back what this step
    		// uploaded.
    		SftpUtils.uploadFiles(sftpHost, sftpPort, remotePath, sftpUserName, sftpPassword, filesToTransmitt);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	/**
    	 * Download testing
    	 */
    	try{
    		filesToTransmitt = new File[5];
    		filesToTransmitt[0] = new File("CONSIGNMENTNOTE.doc");
    		filesToTransmitt[1] = new File("ABSsolute Test Case Specification 20011070.docx");
    		filesToTransmitt[2] = new File("emailsettingsDlg.doc");
    		filesToTransmitt[3] = new File("ABSSolute Estimation SR502974.xls");
    		filesToTransmitt[4] = new File("20010951zip.zip");
    		File destFolder = new File("D:\\ANALIZE\\20011070\\download\\");
    		SftpUtils.downloadFiles(sftpHost, sftpPort, remotePath, sftpUserName, sftpPassword, filesToTransmitt, destFolder);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}

	public static void main(String[] args) {
		// Ignores any command-line arguments; settings are taken only from system properties.
		SftpUtils.test(args);
	}
}
