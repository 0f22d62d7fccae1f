package com.inet.pdfc.webgui.server.events;

import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Global overwrites of diff limits.
 */
public class DiffLimits
{
    /**
     * Get diff limit for current user. 
     * @return the currently set limit, or -1 if no limit is configured
     */
    public static int getDiffLimit() {
        // -1 means no limit; it is also the result when no user is logged in.
        int diffLimit = -1;
        UserManager userManager = UserManager.getInstance();
        UserAccount userAccount = userManager.getCurrentUserAccount();
        if (userAccount != null) 
        {
            // Throws ClassCastException if the stored field is not an Integer.
            Integer value = userAccount.getValue( PDFCWebGuiServerPlugin.USERFIELD_LIMIT_DIFFS );
            if (value != null) 
            {
                diffLimit = value.intValue();
            }   
        }
        return diffLimit;
    }

}
