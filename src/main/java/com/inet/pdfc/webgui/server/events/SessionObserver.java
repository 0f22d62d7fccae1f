package com.inet.pdfc.webgui.server.events;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserObserver;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.websocket.MyComparisonsRegistry;

import java.io.IOException;

/**
 * Implementation of an UserObserver sending changes to a connected client via websockets.
 *
 */
public class SessionObserver implements UserObserver
{
    private GUID userID;

    private String pollingID;

    /**
     * @param pollingID the ID of the websocket which is affected by changes to this object. Can only handle one websocket, so multiple devices may not
     *            get all changes
     */
    public SessionObserver( GUID userID, String pollingID )
    {
        this.userID = userID;
        this.pollingID = pollingID;
    }

    /**
     * @return the user id of the user this observer reports changes for.
     */
    public GUID getUserID()
    {
        return userID;
    }

    @Override
    public void contingentChanged( UserContingent userContingent )
    {
        new ComparisonEventSender( null, pollingID ).sendContingent( userContingent );
    }

    private void reloadSession()
    {
        try
        {
            new ComparisonEventSender( null, pollingID ).sendConfiguration( userID );
        }
        catch( IOException e )
        {
            PDFCWebGuiServerPlugin.LOGGER.error( e );
        }
    }

    @Override
    public void configurationChanged( GUID profile )
    {
        reloadSession();
    }

    @Override
    public void configurationPublished( GUID profile )
    {
        reloadSession();
    }

    @Override
    public void comparisonModified( ComparePersistence comparePersistence )
    {
        MyComparisonsRegistry.getInstance().refreshComparison( pollingID, comparePersistence );
    }
}
