package com.inet.report.permissions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The class <code>ReportPermissions</code> manages the permissions and access for resources.
 *
 */
public class ReportPermissions
{
  /**
   * Type which represents no allowed action
   */
  public static final int TYPE_NONE = 0x0000;
  /**
   * Type which represents the allowed execute action, the file can be executed
   */
  public static final int TYPE_EXECUTE = 0x0001;
  /**
   * Type which represents the allowed write action, the file can be written
   */
  public static final int TYPE_WRITE = 0x0002;
  /**
   * Type which represents the allowed read action, the file can be read
   */
  public static final int TYPE_READ = 0x0004;
  /**
   * All actions are allowed
   */
  public static final int TYPE_ALL = 0x0001 + 0x0002 + 0x0004;

  /**
   * Set the permissions in the permission file
   * 
   * @param fileLocation the directory where the permission file should be written. The name is fixed automatically.
   * @param permission the new permission
   * @throws IOException when an error occurs by saving the file
   */
  public static void setPermission( URL fileLocation, PermissionUrlObject permission ) throws IOException
  {
    PermissionXMLUtils.writePermission( permission, fileLocation );
  }

  /**
   * Returns the permission for this object. The permissions are stored in an xml file called
   * "reportPermissions.xml" within the given directory.
   * 
   * @param file the file from which the permissions should be retrieved.
   * @return The permissions or if the file not exists or cannot be parsed an empty permission object.
   * @throws IOException declared by this method
   */
  public static PermissionUrlObject getPermission( URL file ) throws IOException
  {
    InputStream in = null;
    try
    {
      in = ( new URL( file, PermissionXMLUtils.REPORT_PERMISSIONS_NAME ) ).openStream();
    }
    catch( Exception e )
    {
      // no permissions saved, an empty permission object is returned
    }
    // A null stream reaches the parser, and the resulting failure is swallowed there, so the
    // caller gets an empty object.
    return getPermission( in );
  }

  /**
   * Return the permissions from the permission stream which must be an xml file.
   * 
   * @param in the permission stream.
   * @return the permissions or an empty permissions object in than permission cannot be retrieved.
   * @throws IOException declared by this method
   */
  public static PermissionUrlObject getPermission( InputStream in ) throws IOException
  {
    return PermissionXMLUtils.readPermission( in );
  }

  /**
   * Return the permission type as user friendly String.
   * 
   * @param permission the permission type
   * @return the permission as ranking of the words "Write Read Execute"
   */
  public static String getStringRepresentation( int permission )
  {
    StringBuilder value = new StringBuilder();

    // The words are padded with spaces and joined without separators. For example, 0x5 gives "
    // Read  Execute ".
    if( ( permission & ReportPermissions.TYPE_WRITE ) == ReportPermissions.TYPE_WRITE )
    {
      value.append( " Write " );
    }

    if( ( permission & ReportPermissions.TYPE_READ ) == ReportPermissions.TYPE_READ )
    {
      value.append( " Read " );
    }

    if( ( permission & ReportPermissions.TYPE_EXECUTE ) == ReportPermissions.TYPE_EXECUTE )
    {
      value.append( " Execute " );
    }

    if( value.length() == 0 )
    {
      value.append( " None " );
    }
    return value.toString();
  }
}
