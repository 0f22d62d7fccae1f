/*
 * Supplies a WebUserInfo that has system administrator rights, no roles and a null user name, and
 * installs it through WebUserInfoFactory. applyWebUser sets it and restores nothing, while
 * runAsWebUser swaps it in only for one Runnable and then puts back the earlier value.
 */
package com.inet.adhoc.server.cache.webuser;

import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;

/**
 * WebUserContext that does run in the current thread of execution with a WebUserInfo that has system privileges.
 * 
 */
public class SystemWebUserContext implements WebUserContext
{

    /**
     * Constant for a WebUserInfo with system privileges.
     */
    public static final WebUserInfo SYSTEM_WEB_USER_INFO = new WebUserInfo()
    {

        @Override
        public boolean isWebUserInRole( String role )
        {
            return false;
        }

        @Override
        public String getWebUserName()
        {
            return null;
        }

        @Override
        public boolean isSystemAdministrator()
        {
            return true;
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyWebUser()
    {
        WebUserInfoFactory.setWebUserInfo( SYSTEM_WEB_USER_INFO );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void runAsWebUser( Runnable runWithThisWebUser )
    {
        if( runWithThisWebUser != null )
        {
            // The session's current info is saved before the swap so that it can be restored
            // afterwards.
            WebUserInfo previousWebUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
            WebUserInfoFactory.setWebUserInfo( SYSTEM_WEB_USER_INFO );
            try
            {
                runWithThisWebUser.run();
            }
            finally
            {
                // Restores the saved info even when run throws; a null Runnable skips the swap
                // entirely.
                WebUserInfoFactory.setWebUserInfo( previousWebUserInfo );
            }
        }
    }

}
