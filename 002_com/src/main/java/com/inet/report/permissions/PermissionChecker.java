package com.inet.report.permissions;

import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * This class checks the permission for the user to use a report.
 */
public class PermissionChecker {

	/**
	 * Eagerly created singleton; the constructor is private so only this instance exists.
	 */
	private static PermissionChecker instance = new PermissionChecker();
    private static final ConfigValue<Boolean> permissionEnabled = new ConfigValue<Boolean>(ConfigKey.PERMISSION_ENABLED);
    /**
     * Parsed from the configuration on access; a value that cannot be parsed is logged and yields
     * null, which the check treats as no global permissions.
     */
    private static final ConfigValue<PermissionUrlObject> permissionUrl = new ConfigValue<PermissionUrlObject>(ConfigKey.PERMISSION) {

        protected PermissionUrlObject toPermissionUrl(@Nonnull String in) {
            try {
                return PermissionStore.fromString(in);
            } catch (Exception e) {
                BaseUtils.error(e);
            }
            return null;
        }

        @Override
        protected PermissionUrlObject convert(String in) throws IllegalArgumentException {
            return toPermissionUrl(in);
        }
    };
    
    private PermissionChecker() {
    }

    /**
     * Returns the instance of the object
     * 
     * @return the instance
     */
    public static PermissionChecker getInstance() {
        return instance;
    }

    /**
     * Check if it is allowed to reside at the given URL.
     * 
     * @param webUserInfo
     *            any WebUserInfo object
     * @param source
     *            the URL to be checked.
     * @throws AccessDeniedException
     *             if the given location is not expected to hold report files
     */
	public static void checkReportLocation(WebUserInfo webUserInfo, URL source) throws AccessDeniedException {
        getInstance().checkReportLocationPermission(webUserInfo, source);
    }

	/**
	 * Check if it is allowed to reside at the given URL.<br>
	 * This method allows the usage of a static instance of this class instead
	 * of the static method.
	 * 
	 * @param webUserInfo
	 *            any WebUserInfo object
	 * @param source
	 *            the URL to be checked.
	 * @throws AccessDeniedException
	 *             if the given location is not expected to hold report files
	 */
    public void checkReportLocationPermission(WebUserInfo webUserInfo, URL source) throws AccessDeniedException {

	    // System administrators skip the location check entirely.
	    if (webUserInfo != null && webUserInfo.isSystemAdministrator()) {
	        return;
	    }

		RepoUrlChecker.checkUrl(source);
	}
	
	/**
	 * Check if the rights for the user are valid.
     * Otherwise throws a AccessDenied exception.
     * 
     * @param webUserInfo
     *            is need for the user name and roles of th user
	 * @param source
	 *            The source URL of the file. This does not need to be a
	 *            physical file. It's used as ID to file/folder belonging the to
	 *            location of the report.
	 * @throws AccessDeniedException
	 *             if the user has no execute permission for the report
	 */
	public static void checkExecuteRight(WebUserInfo webUserInfo, URL source) throws AccessDeniedException {
		getInstance().checkExecutePermission(webUserInfo, source);
	}
	
	/**
	 * Check if the rights for the user are valid.
	 * Otherwise throws a AccessDenied exception.<br>
	 * This method allows the usage of a static instance of this class instead of the static method.
	 * 
     * @param webUserInfo
     *            is need for the user name and roles of th user
	 * @param source
	 *            the source URL of the file. This does not need to be a
	 *            physical file. It's used as ID to file/folder belonging the to
	 *            location of the report.
	 * @throws AccessDeniedException
	 *             if the user has no execute permission for the report
	 */
	public void checkExecutePermission(WebUserInfo webUserInfo, URL source) throws AccessDeniedException {
	    // Order matters: administrators pass first, then the location check applies to everyone
	    // else even when permissions are disabled or no user is known.
	    if (webUserInfo != null && webUserInfo.isSystemAdministrator()) {
            return;
        }

        checkReportLocation(webUserInfo, source);
		if( !permissionEnabled.get().booleanValue() )
			return;

		// With permissions enabled but no user info, access is still granted here.
		if( webUserInfo == null )
			return;
	
		String pureFileName = "";
		String url = "";

		if (source.getProtocol().equals("file")) {

			// File URLs are canonicalised so global path patterns match the real location; if that
			// fails, url stays empty and only file name patterns can match.
			File f = new File(source.getPath());
			pureFileName = f.getName();
			try {
				url = f.getCanonicalFile().toURL().toString();
			} catch (IOException e) {
				BaseUtils.printStackTrace(e);
			}

		} else {
			url = source.toString();
			pureFileName = url.substring(url.lastIndexOf('/') + 1);
		}

		if( BaseUtils.isParanoid() )
			BaseUtils.paranoid("Checking global permissions...");
	
		// check access in the permissionUrl object loaded from the configuration
		// for fast evaluation
		PermissionUrlObject globalPermissionUrl = permissionUrl.get();
		// The global configuration is checked first; a grant there avoids reading a permission
		// file from disk.
		if (globalPermissionUrl != null && globalPermissionUrl.checkAccess(webUserInfo, pureFileName, url, ReportPermissions.TYPE_EXECUTE)) {
			if( BaseUtils.isParanoid() )
                BaseUtils.paranoid("Global Permission: Access granted for " + webUserInfo.getWebUserName());
			return;
		}

		if( BaseUtils.isParanoid() )
                BaseUtils.paranoid("Checking folder permissions...");

        // check if the reportPermissions.xml file in the same folder grants permission to
        // the requested report
        PermissionUrlObject localPermissionUrl = null;
        try {
            // Any failure while reading the folder file is logged and treated as no folder
            // permissions.
            localPermissionUrl = ReportPermissions.getPermission(source);
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
		// check access in local permission object
		if (localPermissionUrl != null && localPermissionUrl.checkAccess(webUserInfo, pureFileName, "" , ReportPermissions.TYPE_EXECUTE)) {
			if( BaseUtils.isParanoid() )
                BaseUtils.paranoid("Folder Permission: Access granted for " + webUserInfo.getWebUserName());
			return;
		}

		if( BaseUtils.isParanoid() )
			BaseUtils.paranoid("Access denied!");

		// Reached only when neither the global nor the folder permissions grant execute.
		throw new AccessDeniedException(ErrorCode.AccessDenied, source);
	}

}
