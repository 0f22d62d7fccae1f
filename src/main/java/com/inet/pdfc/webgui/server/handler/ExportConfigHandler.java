/*
 * Sends a stored comparison profile to the browser as an XML properties file download.
 * exportConfig reads the configid request parameter and resolves it either to one of the current
 * user's profiles or, with a compare_ prefix, to the profile of a comparison held by the
 * PersistenceFactory, then picks a download file name. getStorableProperties turns the profile
 * into a String-only copy without deprecated PDFCProperty keys, and ProfileDriveExportHandler
 * reuses it for its drive export.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

/**
 * Handler to download a configuration as file.
 */
public class ExportConfigHandler extends ServiceMethod<Void, Void>
{

    @Override
    public String getMethodName()
    {
        return "exportconfig";
    }


    @Override
    public short getMethodType()
    {
        return 2;
    }

    /**
     * Export a config as an XML file download
     *
     * @param request  a http request
     * @param response a http response
     * @param data     unused
     * @return always null, the file is written to the response
     * @throws IOException io exception
     */
    public Void exportConfig( HttpServletRequest request, HttpServletResponse response, Void data ) throws IOException
    {
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        //set response content type for file
        response.setContentType( request.getServletContext().getMimeType( "config.xml" ) );
        //set response header
        response.setHeader( "Content-Transfer-Encoding", "binary" );
        DefaultProfile profile = null;
        String title = null;
        String configId = request.getParameter( "configid" );
        // GUID or compare_[GUID]
        boolean isSaveAndCompare = configId.startsWith( "compare_" );
        if( !isSaveAndCompare )
        {
            GUID guid = GUID.valueOf( configId );
            GUID userAccountID = UserManager.getInstance().getCurrentUserAccountID();
            // Scans every profile visible to the current account and keeps the first one with an
            // equal GUID; if none matches, profile and title stay null.
            for( ProfilePersistence p : PluginManager.getSingleInstance( ProfilePersistenceManager.class ).getAllProfiles(
                    userAccountID ) )
            {
                if( guid.equals( p.getGUID() ) )
                {
                    title = p.getName() + ".xml";
                    profile = p.getProfile();
                    break;
                }
            }
        }
        else
        {
            // Strips the eight-character prefix, so compare_X looks up the comparison with GUID X;
            // a null lookup leaves profile null.
            ComparePersistence result = persistenceFactory.getPersistence( GUID.valueOf(
                                                    configId.substring( "compare_".length() ) ) );
            if( result != null )
            {
                title = result.getMetaProperty( "title" )+".xml";
                profile = result.getProfile();
            }
        }
        // When no profile matched, the method returns before anything is written to the body; the
        // content type and transfer encoding set above stay on the response.
        if( profile == null )
        {
            return null;
        }
        if( title == null || title.trim().length() == 0 )
        {
            // The fallback name comes from the Unnamed entry of the web GUI bundle, resolved for
            // the client's thread locale.
            ResourceBundle bundle = ResourceBundle.getBundle( "com.inet.pdfc.webgui.i18n.pdfc", ClientLocale.getThreadLocale() );
            title = bundle.getString( "Unnamed" )+".xml";
        }
        // Double quotes are removed so the name cannot end the quoted filename early, e.g. My
        // "A".xml becomes My A.xml.
        ServletUtils.setContentDisposition( response, title.replace( "\"", "" ), false);
        //stream that profile into the response
        getStorableProperties(profile).storeToXML( response.getOutputStream(), "" );
        return null;
    }

    /**
     * Builds a copy of the profile properties for export, so the profile itself is not changed.
     * Keys are iterated on the source while only the copy is edited, which keeps the loop clear of
     * concurrent modification.
     */
    @Nonnull
    static Properties getStorableProperties(@Nonnull DefaultProfile profile)
    {
        final Properties property = profile.getProperties();
        final Properties content = new Properties();
        content.putAll( property );
        for( Object key : property.keySet() )
        {
            Object value = content.get(key);
            // Non-String values are stored as their String.valueOf text, since
            // Properties.storeToXML writes only entries whose key and value are both Strings.
            if( !(value instanceof String) )
            {
                // break main properties support if not a String
                content.put(key, String.valueOf(value));
            }
        }

        // remove deprecated settings
        for(PDFCProperty property1 : PDFCProperty.values())
        {
            try
            {
                // Reflection reads the enum constant's public field of the same name; @Deprecated
                // is kept at run time, so a deprecated constant's key is dropped from the copy.
                if(property1.getClass().getField(property1.name()).getAnnotation( Deprecated.class) != null)
                {
                    content.remove(property1.name());
                }
            }
            catch ( Exception e )
            {
                // A reflection failure only logs a warning, and the loop goes on with the next
                // constant, leaving that key in the export.
                PDFCWebGuiServerPlugin.LOGGER.warn(new Exception("Remove deprecated profil setting failed.", e));
            }
        }
        return content;
    }

    @Override
    public Void invoke( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Void o ) throws IOException
    {
        return exportConfig( httpServletRequest, httpServletResponse, o );
    }
}
