/*
 * Handles the "setpassword" method, which supplies the password for one protected document of a
 * comparison. applyPassword passes the password to the comparison for the first or second
 * document. It then reports whether that document opened, together with its current document data.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.server.events.ComparisonEventSender;
import com.inet.pdfc.webgui.server.events.data.DocumentData;
import com.inet.pdfc.webgui.server.model.SetPasswordRequest;
import com.inet.pdfc.webgui.server.model.SetPasswordResponse;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handler for the user to set the password of a protected document of a comparison.
 */
public class SetPasswordHandler extends ServiceMethod<SetPasswordRequest, SetPasswordResponse>
{

    @Override
    public String getMethodName()
    {
        return "setpassword";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    public SetPasswordResponse applyPassword( HttpServletRequest request, HttpServletResponse response,
                                              SetPasswordRequest rData ) throws IOException
    {
        ComparePersistence persistence = ServerPluginManager.getInstance()
                .getSingleInstance( PersistenceFactory.class ).getPersistence( rData.getGuid() );
        // isFirst picks the document; the returned flag tells whether the password opened it.
        boolean isOpen = persistence.setPassword( rData.isFirst(), rData.getPassword().toCharArray() );
        // Document data is read after setPassword, so the response reflects the state after the
        // password was applied, for the same side.
        DocumentData resultDocument = ComparisonEventSender.getDocumentData( rData.isFirst(), persistence );
        return new SetPasswordResponse( isOpen, resultDocument );
    }

    @Override
    public SetPasswordResponse invoke( HttpServletRequest request, HttpServletResponse response, SetPasswordRequest rawData ) throws IOException
    {
        return applyPassword( request, response, rawData );
    }

}
