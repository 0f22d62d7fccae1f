/*
 * Saves a profile's settings as an XML properties file at a drive path chosen by the client.
 * exportDrive resolves the id like ExportConfigHandler: a plain GUID selects one of the current
 * user's profiles, and a compare_ prefix selects the profile of a comparison loaded through the
 * inherited loadPersistence. The properties come from ExportConfigHandler.getStorableProperties
 * and go to the inherited writeToDrive with the path and overwrite flag. A ResponseData result
 * tells the client the file was written; null means no profile was found or nothing was written.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

/**
 * This class handles all the parameters from the client side and starts the
 * saving process of a profile.
 *
 */
public class ProfileDriveExportHandler extends ExportBase<ExportBase.ExportBaseData>
{

    @Override
    public String getMethodName()
    {
        return "profile.export.drive";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    public ExportBase.ResponseData exportDrive(HttpServletRequest sourceRequest, HttpServletResponse httpServletResponse, ExportBaseData data ) throws IOException
    {
        Properties content = null;
        String id = data.getGuid();
        if(!id.startsWith( "compare_" ))
        {
            //This was a normal profile and not an export of a comparison configuration
            final ProfilePersistenceManager profileManager =
                    PluginManager.getSingleInstance( ProfilePersistenceManager.class );
            GUID profileGuid = GUID.valueOf( id );
            Collection<ProfilePersistence> guids = profileManager.getAllProfiles( UserManager.getInstance().getCurrentUserAccountID() );
            for( ProfilePersistence p : guids )
            {
                if( profileGuid.equals( p.getGUID() ) )
                {
                    DefaultProfile profile = p.getProfile();
                    if( profile != null )
                    {
                        content = ExportConfigHandler.getStorableProperties(profile);
                    }
                    // The first profile with a matching GUID ends the scan even when its profile
                    // is null, which leaves content null.
                    break;
                }
            }
        }
        else
        {
            // Strips the eight-character compare_ prefix and passes the rest to loadPersistence as
            // text.
            ComparePersistence result = loadPersistence( id.substring( "compare_".length() ) );
            if( result != null )
            {
                DefaultProfile p = result.getProfile();
                if( p != null )
                {
                    content = ExportConfigHandler.getStorableProperties(p);
                }
            }
        }

        if( content == null )
        {
            return null;
        }
        // content is reassigned above, so an effectively final copy is needed for the lambda to
        // capture it.
        final Properties storable = content;
        if( writeToDrive( data.getDrivePath(), data.isOverwrite(), (contentStream) ->
        {
            try
            {
                storable.storeToXML( contentStream, "" );
            }
            catch ( IOException e )
            {
                // storeToXML's checked IOException is handed to ErrorCode.throwAny instead of
                // being declared by the lambda.
                ErrorCode.throwAny( e );
            }
        } ) )
        {
            return new ResponseData(); //Return data to tell the client the export was a success
        }
        else
        {
            return null; // nothing was written
        }
    }

    @Override
    public ExportBase.ResponseData invoke( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ExportBaseData o ) throws IOException
    {
        return exportDrive( httpServletRequest, httpServletResponse, o);
    }
}
