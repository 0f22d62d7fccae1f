/*
 * Handles "modvisupdate": finds one modification by group and modification index and shows or
 * hides it by updating the comparison's per-modification result filter.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.filter.PerModificationResultFilter;
import com.inet.pdfc.webgui.server.model.VisibilityChangeRequest;

import java.io.IOException;
import java.util.List;

/**
 * Event for changing the visibility of modifications. This can also happen if the client currently does not have that
 * modification selected. The server then updates the filters.
 */
public class VisibilityChangeEvent extends SecuredEvent<VisibilityChangeRequest>
{

    @Override
    public void process( WebSocketEventHandler webSocketEventHandler, WebsocketConnection websocketConnection,
                                UserSession userSession, ComparePersistence persistence, VisibilityChangeRequest data )
                                                                                                                        throws IOException
    {
        // Without a result model the request is ignored.
        ResultModel result = persistence.getResult();
        if( result != null )
        {
            // Assumes the filter registered as "PerModificationFilter" is a
            // PerModificationResultFilter.
            PerModificationResultFilter filter = (PerModificationResultFilter)persistence.getResultFilter( "PerModificationFilter" );
            // The client's group index refers to the list from getDifferences(true); indices
            // outside it end the request without a change.
            List<DiffGroup> diffGroups = result.getDifferences( true );
            int i = data.getGroupIndex();
            if( i < 0 || i >= diffGroups.size() )
            {
                return;
            }
            DiffGroup group = diffGroups.get( i );
            List<Modification> modifications = group.getModifications();
            // An out-of-range modification index is ignored in the same way.
            int j = data.getModificationIndex();
            if( j < 0 || j >= modifications.size() )
            {
                return;
            }
            Modification mod = modifications.get( j );
            // The filter holds the hidden modifications: making one visible removes it from the
            // filter, hiding it adds it.
            if( data.isVisible() )
            {
                filter.removeModificationsFromFilter( new Modification[] { mod } );
            }
            else
            {
                filter.addModificationsToFilter( new Modification[] { mod } );
            }
        }
    }

    @Override
    public String getEventName()
    {
        return "modvisupdate";
    }

}
