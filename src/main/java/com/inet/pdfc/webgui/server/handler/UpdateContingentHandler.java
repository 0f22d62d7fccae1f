package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.webgui.server.events.data.Contingent;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Update the user contingent.
 * 
 *
 */
public class UpdateContingentHandler extends ServiceMethod<Void, Contingent>
{

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "updatecontingent";
    }

    /**
     * Updates the user current contingent, counts the user hdd usage and comparisons and returns this information.
     * 
     * @param request the HttpServletRequest
     * @param response the HttpServletResponse
     * @param voidData there is no request data
     * @return the contingent of the user, including the user max and current values of resources and contingents
     * @throws IOException if any case of an IOException
     * 
     * @see ContingentManager#getQuotaValue(com.inet.pdfc.server.persistence.ContingentManager.QUOTA_TYPE, com.inet.id.GUID)
     * @see UserPersistenceManager#getUserContingent(com.inet.id.GUID)
     */
    public Contingent handleUpdateContingent( HttpServletRequest request, HttpServletResponse response, Void voidData )
            throws IOException
    {
        // Returns the current user's disk and comparison usage with their quota limits, plus the
        // page limit.
        UserPersistenceManager persistenceManager = ServerPluginManager.getInstance().getSingleInstance(
                                                                                                        UserPersistenceManager.class );

        ContingentManager contingentManager = ServerPluginManager.getInstance().getSingleInstance(
                                                                                                  ContingentManager.class );
        // Needs a logged-in user; getCurrentUserAccount returning null would make this fail with a
        // NullPointerException.
        UserContingent userContingent = persistenceManager.getUserContingent( UserManager.getInstance().getCurrentUserAccount().getID() );
        long usedH = userContingent.getUsedHardDiskSpace();
        // Quotas are looked up by the contingent's user ID, so limits and usage always refer to
        // the same account.
        long maxH = contingentManager.getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, userContingent.getUserID() );

        long usedC = userContingent.getUsedComparison();
        long maxC = contingentManager.getQuotaValue( ContingentManager.QUOTA_TYPE.comparisons, userContingent.getUserID() );
        // Only a maximum is reported for pages; there is no usage counter for them.
        long maxP = contingentManager.getQuotaValue( ContingentManager.QUOTA_TYPE.pages, userContingent.getUserID() );

        return new Contingent( usedH, maxH, usedC, maxC, maxP );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Contingent invoke( HttpServletRequest request, HttpServletResponse response, Void requestData )
            throws IOException
    {
        // The method takes no request data, so the parameter is only there to match the signature and
        // the value is not read.
        return handleUpdateContingent( request, response, requestData );
    }
}
