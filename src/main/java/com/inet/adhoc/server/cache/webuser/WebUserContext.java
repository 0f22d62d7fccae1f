package com.inet.adhoc.server.cache.webuser;

/**
 * An interface for defining the WebUserInfo for running tasks.
 * 
 *
 */
public interface WebUserContext
{
    /**
     * Apply the web user. This method should be called in the new Thread or in the Runnable.run method for executing in
     * the private Thread.
     * 
     * @see com.inet.report.permissions.WebUserInfoFactory#setWebUserInfo(com.inet.report.permissions.WebUserInfo)
     */
    public void applyWebUser();

    /**
     * Apply the web user for this Thread and cleanup after the run method is finished.
     * 
     * @param runWithThisWebUser
     * @see com.inet.report.permissions.WebUserInfoFactory#setWebUserInfo(com.inet.report.permissions.WebUserInfo)
     */
    public void runAsWebUser ( Runnable runWithThisWebUser );
}
