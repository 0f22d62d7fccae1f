package com.inet.report.permissions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * <p>
 * Provide access to permissions for reports in form of 
 * a <tt>reportPermissions.xml</tt> file.
 * 
 */

public class ReportPermissions {
    /**
     * disables all access
     */
    public static final int TYPE_NONE = 0;
    /**
     * user might execute a report and look at the result file
     */
	public static final int TYPE_EXECUTE = 1;
	/**
	 * user might modify and save a report
	 */
    public final static int TYPE_WRITE = 2;	
    /**
     * user might read a report
     */
    public static final int TYPE_READ = 4;
    /**
     * user might execute, read and modify a report
     */
    public static final int TYPE_ALL = TYPE_EXECUTE | TYPE_WRITE | TYPE_READ;
    
    
    /**
     * Saves a permission file to a file
     * 
     * @param reportUrl
     *            the target URL as file
     * @param permissions
     *            the new permission to write into the file
     * @throws IOException
     */
    public static void setPermission( URL reportUrl, PermissionUrlObject permissions ) throws IOException {
    	PermissionStore.write( permissions, reportUrl );
    }

    /**
     * Loads the access information for the given report URL from the reportPermissions.xml
     * residing in the same directory as the report file, if any.
     * @param reportUrl
     *            the report file URL to check agains
     * @return a object with all permission for the report or <code>null</code> if there is no 
     * reportPermissions.xml file for the report to be executed.
     * @throws IOException
     */
	public static PermissionUrlObject getPermission( URL reportUrl ) throws IOException {
	    InputStream in = null;
	    try {
	    	// The file is looked up beside the report; for "file:/r/a.rpt" this is
	    	// "file:/r/reportPermissions.xml".
	    	URL permURL = new URL(reportUrl, "reportPermissions.xml");
	        in = permURL.openStream();
	    } catch (Exception e) {
	        // ignore it
	    }
		// If the file is missing or cannot be opened, a null stream is passed on and opening
		// errors are swallowed.
		return getPermission( in );
	}

    /**
     * Loads the access information for the given report URL from an input stream.
     * 
     * @param permissionIn
     *            the InputStream
     * @return a object with all permission for the report or <code>null</code> if there is no reportPermissions.xml
     *         file for the report to be executed.
     * @throws IOException
     *             if the stream could not be converted
     */
	public static PermissionUrlObject getPermission(InputStream permissionIn) throws IOException {
	    return PermissionStore.read(permissionIn);
	}
	
	/**
	 * Returns a string representation of a permission.
	 * This is a list of 'Write', 'Read' and 'Execute' or 'None'.
	 * @param permission the permission as bit pattern
	 * @return a human readable representation as String
	 */
    public static String getStringRepresentation( int permission ) {
	    // Each set bit adds a padded word; 6 gives " Write  Read ", and 0 or unknown bits only
	    // give " None ".
	    StringBuilder buff = new StringBuilder();

	    if ((permission & TYPE_WRITE) == TYPE_WRITE) {
	        buff.append(" Write ");
	    }
	    if ((permission & TYPE_READ) == TYPE_READ) {
	        buff.append(" Read ");
	    }
	    if ((permission & TYPE_EXECUTE) == TYPE_EXECUTE) {
	        buff.append(" Execute ");
	    }
	    if( buff.length() == 0 )
	        buff.append( " None ");

	    return buff.toString();
	}

}
