package com.inet.report.permissions;

import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;
import com.inet.permissions.Permission;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nonnull;

/**
 * 
 * This is the implementation for general permission checks.
 */
public class PermissionChecker {

    /**
     * The system permission to execute every report, whatever the permissions of the single reports are.
     */
    public static final Permission PERMISSION_EXECUTE_ALL_REPORTS = Permission.valueOfExistingOrCreate( "reporting" );

    private static PermissionChecker instance = new PermissionChecker();

    private static final ConfigValue<Boolean> PERMISSION_ENABLED = new ConfigValue<>( ConfigKey.PERMISSION_ENABLED );

    private static final ConfigValue<PermissionUrlObject> GLOBAL_PERMISSION =
                                                                            new ConfigValue<PermissionUrlObject>( ConfigKey.PERMISSION )
                                                                            {
                                                                                @Override
                                                                                protected PermissionUrlObject
                                                                                        convert( @Nonnull String text )
                                                                                {
                                                                                    try {
                                                                                        return PermissionXMLUtils.read( text );
                                                                                    } catch( Exception ex ) {
                                                                                        BaseUtils.error( ex );
                                                                                    }
                                                                                    return null;
                                                                                }
                                                                            };

    private PermissionChecker() {
    }

    /**
     * Get the instance.
     * 
     * @return PermissionChecker
     */
    public static PermissionChecker getInstance() {
        return instance;
    }

    /**
     * This allows to set an own instance of the PermissionChecker.
     * 
     * @param instance PermissionChecker
     */
    static void setInstance( PermissionChecker instance ) {
        PermissionChecker.instance = instance;
    }

    /**
     * Old implementation. Use {@link #checkReportLocationPermission(WebUserInfo, URL)}
     * 
     * @param userInfo the user information
     * @param url the url
     * @throws ReportAccessDeniedException if the user not have the right to execute this report
     */
    public static void checkReportLocation( WebUserInfo userInfo, URL url ) throws ReportAccessDeniedException {
        getInstance().checkReportLocationPermission( userInfo, url );
    }

    /**
     * This check if the report can stored of executed in the location that is given by the url.
     * 
     * @param userInfo the user information
     * @param url the url
     * @throws ReportAccessDeniedException if the user not have the right to execute this report
     */
    public void checkReportLocationPermission( WebUserInfo userInfo, URL url ) throws ReportAccessDeniedException {
        if( userInfo != null && userInfo.isSystemAdministrator() ) {
            return;
        }

        URLPermissionChecker.checkReportLocation( url );
    }

    /**
     * Old implementation. Use {@link #checkExecutePermission(WebUserInfo, URL) }.
     * 
     * @param userInfo the user information
     * @param url the url
     * @throws ReportAccessDeniedException if the user not have the right to execute this report
     */
    public static void checkExecuteRight( WebUserInfo userInfo, URL url ) throws ReportAccessDeniedException {
        getInstance().checkExecutePermission( userInfo, url );
    }

    /**
     * Check here if a session user may execute the requested action (file).
     * 
     * @param userInfo the user information
     * @param url the url
     * @throws ReportAccessDeniedException if the user not have the right to execute this report
     */
    public void checkExecutePermission( WebUserInfo userInfo, URL url ) throws ReportAccessDeniedException {

        if( url != null && "repo".equals( url.getProtocol() ) ) {
            try {
                URLConnection connection = url.openConnection();
                connection.connect();
            } catch( IOException e ) {
                BaseUtils.printStackTrace( e );
            } catch( AccessDeniedException e ) {
                throw new ReportAccessDeniedException( e );
            }

            return;
        }

        if( userInfo != null && userInfo.isSystemAdministrator() ) {
            return;
        }

        checkReportLocation( userInfo, url );

        if( !PERMISSION_ENABLED.get() ) {
            return;
        }

        if( userInfo == null ) {
            return;
        }

        String fullFilename = "";
        String filename;

        if( url.getProtocol().equals( "file" ) ) {
            File file = new File( url.getPath() );
            filename = file.getName();

            try {
                fullFilename = file.getCanonicalFile().toURL().toString();
            } catch( IOException e ) {
                BaseUtils.printStackTrace( e );
            }

        } else {
            fullFilename = url.toString();
            int lastSlash = fullFilename.lastIndexOf( '/' );
            filename = fullFilename.substring( lastSlash + 1 );
        }

        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Checking global permissions..." );
        }

        // operation 1: read access
        final PermissionUrlObject globalPermission = GLOBAL_PERMISSION.get();
        if( globalPermission != null ) {
            if( globalPermission.checkAccess( userInfo, filename, fullFilename, 1 ) ) {
                if( BaseUtils.isParanoid() ) {
                    BaseUtils.paranoid( "Global Permission: Access granted for " + userInfo.getWebUserName() );
                }
                return;
            }
        }

        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Checking folder permissions..." );
        }
        PermissionUrlObject folder = null;
        try {
            folder = ReportPermissions.getPermission( url );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }

        if( folder != null ) {
            if( folder.checkAccess( userInfo, filename, "", 1 ) ) {
                if( BaseUtils.isParanoid() ) {
                    BaseUtils.paranoid( "Folder Permission: Access granted for " + userInfo.getWebUserName() );
                }
                return;
            }
        }

        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Access denied!" );
        }
        throw new ReportAccessDeniedException( url );
    }
}
