package com.inet.report;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.permissions.Grantee;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionStore;
import com.inet.report.permissions.PermissionStoreXmlHandler;
import com.inet.report.permissions.WebUserInfo;

import java.util.Set;

/**
 * Provides information about system permissions that are configured in system-config store.
 */
public class SystemPermissions {

	private static PermissionStore systemPermissions;

	private static Configuration configuration;

	static {
		ConfigurationManager.getInstance().addConfigurationChangeListener( new ConfigurationChangeListener() {
			@Override
			public void configurationChanged( ConfigurationChangeEvent event )
			{
				if( event.isCurrentConfiguration() )
				{
					setConfiguration( ConfigurationManager.getInstance().get(
							event.getChangedConfigurationScope(),
							event.getChangedConfigurationName() ) );
					systemPermissions = null;
				}
			}
		} );
		setConfiguration( ConfigurationManager.getInstance().getCurrent() );
	}

	private SystemPermissions() {

	}

	private static void setConfiguration( Configuration config )
	{
		configuration = config;
	}
	
	private static void loadSystemPermissions() {
		systemPermissions = PermissionStoreXmlHandler.parse( configuration.get( "systempermissions" ) );
	}

	/**
	 * Checks if the user has the given system permission
	 * 
	 * @param userInfo the user
	 * @param permission the permission to check
	 * @return true if the user has the permission or system permissions are disabled
	 */
	public static boolean isPermitted(final WebUserInfo userInfo, final Permission permission) {
		if( !Boolean.parseBoolean( configuration.get("systempermission.enabled") ) ) {
			return true;
		}

		if( userInfo == null ) {
			return false;
		}

		if( systemPermissions == null ) {
			loadSystemPermissions();
		}

		String userName = userInfo.getWebUserName();

		//check system permission for any user
		if( checkPermission( new Grantee( "*", Grantee.TYPE.USER ), permission ) ) {
			return true;
		}
		//check system permission for any role
		if( checkPermission( new Grantee( "*", Grantee.TYPE.ROLE ), permission ) ) {
			return true;
		}

		if( userName != null && !userName.trim().equals( "" ) ) {//ignore unnamed users with role permissions
			Grantee userGrantee = new Grantee( userName, Grantee.TYPE.USER );
			if( checkPermission( userGrantee, permission ) ) {
				return true;
			}
			Set<Grantee> grantees = (Set<Grantee>)systemPermissions.getEntries().keySet();
			for( Grantee grantee : grantees ) {
				if( grantee.getType() == Grantee.TYPE.ROLE && userInfo.isWebUserInRole( grantee.getName() ) && checkPermission( grantee, permission ) ) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean checkPermission(final Grantee grantee, final Permission permission) {
		return Boolean.valueOf( systemPermissions.getPermission( grantee, permission ) );
	}
}
