package com.inet.report;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionHolder;
import com.inet.report.permissions.SystemPermissions;
import com.inet.report.permissions.SystemPermissionsParser;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Class to check systempermissions for the user.
 * usage:
 * <code>
    if ( SystemPermissionChecker.checkAccess([here a webuserinfo], Permission.INTERFACE_REMOTEDESIGNER) )
        {
          [showRemoteDesigner]
        }
 * </code>
 * return  false if the user does not have the permission for the custom inteface, true if all ok.
 */
public class SystemPermissionChecker
{

    private static final Object SYNC_OBJECT = new Object();

    /** holder for all filled permissions (parsed from the configuration). */
    private static SystemPermissions permissions;

    private static Configuration configuration;
    private static SystemPermissionChecker instance;

    /*
     * to start up the checker
     */
    static
    {
    	instance = new SystemPermissionChecker();
    	
		// register listener for configuration changes
		ConfigurationManager configManager = ConfigurationManager.getInstance();
		ConfigurationChangeListener listener = new ConfigurationChangeListener()
		{
			@Override
			public void configurationChanged( ConfigurationChangeEvent ce )
			{
				if( ce.isCurrentConfiguration() )
				{
					// set configuration
					setConfiguration( ConfigurationManager.getInstance().get(ce.getChangedConfigurationScope(),  ce.getChangedConfigurationName() ) );
				}
			}
		};
		configManager.addConfigurationChangeListener( listener );
		
		// init now
		setConfiguration( ConfigurationManager.getInstance().getCurrent() );
    }
    
	/**
	 * Set a new configuration to the systempermission checker.
	 * @param configuration new Configuration
	 */
    static void setConfiguration( Configuration configuration )
    {
    	SystemPermissionChecker.configuration = configuration;
    	synchronized( SYNC_OBJECT )
    	{
    		// reset permissions to ignore the former settings.
    		permissions = null;
    	}
    }
    
    /**
     * Parse permissions.
     */
    private static void init()
    {
        String accessConfig = configuration.get( ConfigKey.SYSTEMPERMISSIONS.getKey() );
        permissions = SystemPermissionsParser.parse( accessConfig );
    }

    private SystemPermissionChecker()
    {
        // no instantiation
    }

    /**
     * Return instance to static checker.
     * @return the instance
     */
    public static SystemPermissionChecker getInstance()
    {
        return instance;
    }

    /**
     * Static access used for checking acessrights.
     * @param webuserinfo the user to check the permission for
     * @param filetype the requested permission
     * @return true if ok, else false
     */
    public static boolean checkAccess( WebUserInfo webuserinfo, Permission filetype )
    {
    	return getInstance().hasAccess( webuserinfo, filetype );
    }

    /**
     * Return true if the given user has the permission to access the a filetype.
     * @param webuserinfo the user to check the permission for
     * @param filetype permission for the requested file
     * @return true if ok, else if not
     */
    public boolean hasAccess( WebUserInfo webuserinfo, Permission filetype )
    {
		if( !Boolean.parseBoolean( configuration.get( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey() ) ) )
		{
			return true;
		}
        synchronized( SYNC_OBJECT )
        {
            if( permissions == null )
            {
                init();
            }
            return checkAccessPermission( permissions, webuserinfo, filetype );
        }
    }

    public static boolean checkAccessPermission( SystemPermissions permissions, WebUserInfo webuserinfo, Permission filetype )
    {
        // no config. everyone can see
        if( permissions == null )
        {
            return true;
        }
        // no user information, no access
        if( webuserinfo == null )
        {
            return false;
        }
        // important user
        if( webuserinfo.isSystemAdministrator() )
        {
            return true;
        }

        String name = webuserinfo.getWebUserName();
        // search a setting for all users which have the permission
        if( hasPermissionForHolder( new PermissionHolder( "*", PermissionHolder.TYPE.USER ), filetype, permissions ) )
        {
            return true;
        }
        // search a setting for all roles which have the permission
        if( hasPermissionForHolder( new PermissionHolder( "*", PermissionHolder.TYPE.ROLE ), filetype, permissions ) )
        {
            return true;
        }
        // search a setting for the username
        if( name != null && !( name.trim().equals( "" ) ) && hasPermissionForHolder( new PermissionHolder( name, PermissionHolder.TYPE.USER ), filetype, permissions ) )
        {
            return true;
        }
        // search a setting for the webuserroles. If any role is allowed to use the file its ok
        Set<PermissionHolder> roles = permissions.getHolder( PermissionHolder.TYPE.ROLE );
        for( PermissionHolder role : roles )
        {
            if( webuserinfo.isWebUserInRole( role.getName() ) )
            {
                if( Boolean.valueOf( permissions.getPermission( role, filetype ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the given holder has the desired permission according to the given permissions.
     * @param holder the holder to check the permission for
     * @param filetype permission for of the requested file
     * @param permissions the configured permissions
     * @return true if ok, else if not
     */
    private static boolean hasPermissionForHolder( PermissionHolder holder, Permission filetype, SystemPermissions permissions )
    {
        Set<PermissionHolder> origUsers = permissions.getHolder( holder.getType() );
        // compare on a copy without changing the existing permission object
        Set<PermissionHolder> users = new HashSet<PermissionHolder>( origUsers );
        for( PermissionHolder currentHolder : users )
        {
            String userName = currentHolder.getName();
            String requestUserName = holder.getName();
            // accept normalized or normal names
            if( holder.getType() == PermissionHolder.TYPE.USER )
            {
                userName = WebUserInfoFactory.normalizeSlashes( userName );
                requestUserName = WebUserInfoFactory.normalizeSlashes( requestUserName );
            }
            // check the name against the permission holder
            if( userName.equalsIgnoreCase( requestUserName ) )
            {
                if( Boolean.valueOf( permissions.getPermission( currentHolder, filetype ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }
}
