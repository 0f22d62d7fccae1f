/*
 * Replaces a stored profile of the current user with a configuration file uploaded in a multipart
 * request. importConfig takes the target GUID and the attachment list from the request entity,
 * parses the part attachment0 into a SourceProfile and hands it to
 * ProfilePersistenceManager.update for the current account. A null GUID or an empty attachment
 * list does nothing, and every failure reaches the client as a ComparisonException.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.events.data.DocumentAttachment;
import com.inet.pdfc.webgui.server.model.ImportProfileRequest;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handler to import an uploaded configuration into a profile
 */
public class ImportConfigHandler extends ServiceMethod<ImportProfileRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "importconfig";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Upload a configuration file
     *
     * @param request  a http request
     * @param response a http response
     * @param profileRequest the send entity data
     * @return always null
     * @throws IOException io exception
     */
    public Void importConfig( HttpServletRequest request, HttpServletResponse response, 
                              ImportProfileRequest profileRequest ) throws IOException
    {

        GUID guid = profileRequest.getGuid();
        if( guid != null )
        {
            DocumentAttachment[] attachments = profileRequest.getAttachments();
            // Only the first attachment is imported; any further ones are ignored.
            if( attachments.length > 0 )
            {
                // The part name attachment0 pairs with attachments[0], whose name is given to
                // SourceProfile; try-with-resources closes the part stream on every path.
                try (InputStream is = request.getPart( "attachment0" ).getInputStream())
                {
                    SourceProfile profile = new SourceProfile( is, attachments[0].getName() );
                    // A false result from update is reported as importProfileError.
                    if( !PluginManager.getSingleInstance( ProfilePersistenceManager.class ).update( guid, profile,
                                                                                                   UserManager.getInstance().getCurrentUserAccountID() ) )
                    {
                        throw new ComparisonException( ComparisonErrorCode.importProfileError );
                    }
                }
                catch ( Exception e )
                {
                    // Every exception in the block, including the ComparisonException thrown just
                    // above, is logged and rethrown as importProfileErrorWithCause with its
                    // localized message.
                    PDFCWebGuiServerPlugin.LOGGER.error( e );
                    throw new ComparisonException( ComparisonErrorCode.importProfileErrorWithCause, e.getLocalizedMessage() );
                }
            }
        }
        return null;
    }

    @Override
    public Void invoke( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ImportProfileRequest o ) throws IOException
    {
        return importConfig( httpServletRequest, httpServletResponse, o);
    }
}
