/*
 * Handles the "stop" method by cancelling the running comparison whose guid is in the request.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.server.model.ExecuteRequest;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Stop the comparison with the corresponding guid.
 */
public class StopHandler extends ServiceMethod<ExecuteRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "stop";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    public Void stopComparison( HttpServletRequest request, HttpServletResponse response, ExecuteRequest rData ) throws IOException
    {
        GUID guid = rData.getGuid();
        // A request without a guid does nothing and still returns null.
        if( guid != null )
        {
            PersistenceFactory pFactory =
                    PluginManager.getSingleInstance( PersistenceFactory.class );
            ComparePersistence comparePersistence = pFactory.getPersistence(guid);
            // An unknown guid is ignored without error, so stopping a comparison that no longer
            // exists yields no failure.
            if (comparePersistence != null)
            {
                comparePersistence.cancel( null, false );
            }
        }
        return null;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, ExecuteRequest rawData ) throws IOException
    {
        // invoke only delegates to stopComparison.
        return stopComparison( request, response, rawData );
    }

}
