package com.inet.report.permissions;

import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * Class that performs the security check on a report.
 *
 */
public class PermissionChecker
{

	private static PermissionChecker instance = new PermissionChecker();

	private PermissionUrlObject globalPermissions = null;

	private Configuration configuration;

	private Properties properties;

	PermissionChecker()
	{
		// Do nothing as we do the init later
	}

	/**
	 * Loads the current configuration on the first permission check and registers a listener that reloads the permissions when the
	 * current configuration changes.
	 */
	private void init()
	{
		ConfigurationManager manager = ConfigurationManager.getInstance();
		manager.addConfigurationChangeListener( new ConfigurationChangeListener()
		{

			@Override
			public void configurationChanged( ConfigurationChangeEvent configurationChangeEvent )
			{
				if( configurationChangeEvent.isCurrentConfiguration() )
				{
					Configuration newConfiguration = ConfigurationManager
							.getInstance()
							.get( configurationChangeEvent.getChangedConfigurationScope(),
								  configurationChangeEvent.getChangedConfigurationName() );
					if( newConfiguration != null )
					{
						configuration = newConfiguration;
						properties = configuration.getProperties();
						loadPermissions();
					}
				}
			}
		} );
		configuration = manager.getCurrent();
		properties = configuration.getProperties();
		loadPermissions();
	}

	private void loadPermissions()
	{
		try
		{
			globalPermissions = ReportPermissionsXml.fromXmlString( configuration.get( "permission" ) );
		}
		catch( Exception ex )
		{
			BaseUtils.error( ex );
		}
	}

	/**
	 * Return singleton instance
	 * 
	 * @return PermissionChecker singleton object
	 */
	public static PermissionChecker getInstance()
	{
		return instance;
	}

	/**
	 * Set PermissionChecker singleton instance
	 * 
	 * @param checker used PermissionChecker for security check
	 */
	static void setInstance( PermissionChecker checker )
	{
		instance = checker;
	}

	/**
	 * Test if the report location is valid
	 * 
	 * @param userInfo the user to check, can be null
	 * @param report URL to report file or directory
	 * @throws PermissionException is thrown if the report location is not accessible
	 */
	public static void checkReportLocation( WebUserInfo userInfo, URL report ) throws PermissionException
	{
		getInstance().checkReportLocationPermission( userInfo, report );
	}

	/**
	 * Test if the report location is valid
	 * 
	 * @param userInfo the user to check, can be null
	 * @param report URL to report file or directory
	 * @throws PermissionException is thrown if the report location is not accessible
	 */
	public void checkReportLocationPermission( WebUserInfo userInfo, URL report ) throws PermissionException
	{
		// skip permission check for system administrator
		if( userInfo != null && userInfo.isSystemAdministrator() )
		{
			return;
		}

		if( configuration == null )
		{
			init();
		}

		ReportLocationChecker.checkLocation( report, properties );
	}

	/**
	 * Test if the report location and the execute rights are valid
	 * 
	 * @param userInfo the user to check, can be null
	 * @param report URL to report file or directory
	 * @throws PermissionException is thrown if the report location are not accessible or execution forbidden
	 */
	public static void checkExecuteRight( WebUserInfo userInfo, URL report ) throws PermissionException
	{
		getInstance().checkExecutePermission( userInfo, report );
	}

	/**
	 * Test if the report location and the execute rights are valid
	 * 
	 * @param userInfo the user to check, can be null
	 * @param reportURL URL to report file or directory
	 * @throws PermissionException is thrown if the report location are not accessible or execution forbidden
	 */
	public void checkExecutePermission( WebUserInfo userInfo, URL reportURL ) throws PermissionException
	{
		// skip permission check for system administrator
		if( userInfo != null && userInfo.isSystemAdministrator() )
		{
			return;
		}

		if( configuration == null )
		{
			init();
		}

		// first check report location
		checkReportLocation( userInfo, reportURL );

		// secondly check report permissions
		boolean enabled = Boolean.parseBoolean( configuration.get( "permission.enabled" ) );
		if( !enabled )
		{
			return;
		}

		if( userInfo == null )
		{
			// no user information available
			return;
		}

		String fullName = "";
		String shortname;
		if( reportURL.getProtocol().equals( "file" ) )
		{
			File f = new File( reportURL.getPath() );
			shortname = f.getName();
			try
			{
				fullName = f.getCanonicalFile().toURL().toString();
			}
			catch( IOException e )
			{
				BaseUtils.printStackTrace( e );
			}
		}
		else
		{
			fullName = reportURL.toString();
			shortname = fullName.substring( fullName.lastIndexOf( '/' ) + 1 );
		}

		if( BaseUtils.isParanoid() )
		{
			BaseUtils.paranoid( "Checking global permissions..." );
		}
		// check global permission (permission bit 1 = execute)
		if( globalPermissions != null
				&& globalPermissions.checkAccess( userInfo, shortname, fullName, 1 ) )
		{
			if( BaseUtils.isParanoid() )
			{
				BaseUtils.paranoid( "Global Permission: Access granted for " + userInfo.getWebUserName() );
			}
			return;
		}

		if( BaseUtils.isParanoid() )
		{
			BaseUtils.paranoid( "Checking folder permissions..." );
		}
		// check folder permission
		PermissionUrlObject folderPermission = null;
		try
		{
			folderPermission = PermissionFiles.load( reportURL );
		}
		catch( Exception ex )
		{
			BaseUtils.printStackTrace( ex );
		}
		if( folderPermission != null && folderPermission.checkAccess( userInfo, shortname, "", 1 ) )
		{
			if( BaseUtils.isParanoid() )
			{
				BaseUtils.paranoid( "Folder Permission: Access granted for " + userInfo.getWebUserName() );
			}
			return;
		}
		if( BaseUtils.isParanoid() )
		{
			BaseUtils.paranoid( "Access denied!" );
		}
		throw new PermissionException( ErrorCode.AccessDenied, reportURL );
	}

	/**
	 * explicitly set user info, takes precedence over the session user info
	 */
	private static WebUserInfo currentUserInfo = null;

	/**
	 * Returns the user info set with {@link #setWebUserInfo(WebUserInfo)}, otherwise
	 * {@link WebUserInfoFactory#getSessionWebUserInfo()} is used to get the user & roles.
	 * 
	 * @return the current WebUserInfo
	 */
	public static WebUserInfo getWebUserInfo()
	{
		if( currentUserInfo != null )
		{
			return currentUserInfo;
		}
		return WebUserInfoFactory.getSessionWebUserInfo();
	}

	/**
	 * Sets a user info that is used instead of the session user info.
	 * 
	 * @param wUserInfo alternative implementation
	 * @see #getWebUserInfo()
	 */
	public static void setWebUserInfo( WebUserInfo wUserInfo )
	{
		currentUserInfo = wUserInfo;
	}

}
