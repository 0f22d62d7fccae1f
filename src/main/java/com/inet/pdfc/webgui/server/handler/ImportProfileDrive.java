/*
 * Imports a comparison profile file stored in the Drive, either as a new profile of the current
 * user or as the new content of an existing profile. handleImportProfile strips and URL-decodes an
 * optional "drive:" prefix from the path and resolves the entry. It reads the entry's Content
 * stream into a SourceProfile and hands that to the ProfilePersistenceManager. Any exception while
 * reading or persisting is logged and rethrown as importProfileErrorWithCause. The Response
 * returns the profile name that was finally used, which may differ from the requested one.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.webgui.pluginapi.ResolveRenameHandler;
import com.inet.id.GUID;
import com.inet.pdfc.config.SourceProfile;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.model.ImportProfileDriveRequest;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The ImportProfileDrive class handles import of a profile from drive.
 */
public class ImportProfileDrive extends ServiceMethod<ImportProfileDriveRequest, ImportProfileDrive.Response>
{
    /**
     * The class <code>Response</code> defines the content of the response.
     * 
     */
    @JsonData
    public static class Response
    {
        /**
         * Name sent back to the client; for new profiles this is the name after any renaming.
         */
        private String profileName;

        /**
         * @param profileName the name of the profile.
         */
        public Response( String profileName )
        {
            this.profileName = profileName;
        }

        /**
         * @return the name of the profile.
         */
        public String getProfileName()
        {
            return profileName;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "import.profile.drive";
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
     * A null GUID in the request means "create a new profile", and a non-null GUID means "replace
     * that profile". The Drive path is required in both cases.
     */
    public Response handleImportProfile( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                         ImportProfileDriveRequest requestData )
            throws IOException
    {
        GUID profileID = requestData.getGuid();
        String drivePath = requestData.getDrivePath();
        if( drivePath == null )
        {
            throw new ComparisonException( ComparisonErrorCode.importProfileError );
        }
        // "drive:" has six characters, so substring(6) drops the prefix, e.g.
        // "drive:/My%20Files/p.xml" becomes "/My Files/p.xml".
        if( drivePath.toLowerCase().startsWith( "drive:" ) )
        {
            drivePath = URLDecoder.decode( drivePath.substring( 6 ), StandardCharsets.UTF_8 );
        }
        DriveEntry profileEntry = Drive.getInstance().resolve( drivePath );
        if( profileEntry == null || !profileEntry.exists() )
        {
            throw new ComparisonException( ComparisonErrorCode.importProfileErrorNotFound, drivePath );
        }
        // Profiles are created and updated per account, so a call without a logged-in user is
        // rejected below.
        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        Content profileEntryContent = profileEntry.getFeature( Content.class );
        // Without the Content feature the entry's bytes cannot be read, so it cannot be imported.
        if( profileEntryContent == null || accountID == null )
        {
            throw new ComparisonException( ComparisonErrorCode.importProfileError, drivePath );
        }
        String profileName = requestData.getName();
        ProfilePersistenceManager profilePersistenceManager =
                PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        // The stream is closed by try-with-resources. The catch below also catches the
        // ComparisonException thrown inside, so that one reaches the client rewrapped as
        // importProfileErrorWithCause.
        try (InputStream profileInputStream = profileEntryContent.getInputStream())
        {
            if( profileID == null )
            {
                // no profileID, we want to import a new profile
                if( profileName == null || profileName.isBlank() )
                {
                    // A missing or blank requested name falls back to the Drive entry's own name.
                    profileName = profileEntry.getName();
                }
                Set<String> usedNames = new HashSet<>();
                // Each name rejected by checkProfileName is added to usedNames and passed to
                // getRenameName for the next candidate. The loop stops at the first accepted name.
                while( !profilePersistenceManager.checkProfileName( accountID, profileName ) )
                {
                    usedNames.add( profileName );
                    profileName = ResolveRenameHandler.getRenameName( profileName, usedNames );
                }
                // set the source profile with the given name
                SourceProfile sourceProfile = new SourceProfile( profileInputStream, profileName );
                // The profile value is set explicitly, so the stored profile carries the possibly
                // renamed name, not one from the file.
                sourceProfile.putValue( "PROFIL_NAME", profileName );
                profilePersistenceManager.create( accountID, sourceProfile );
            }
            else
            {
                // create the source profile and update the profile
                if( !profilePersistenceManager.update( profileID,
                                                       new SourceProfile( profileInputStream, profileName ),
                                                       accountID ) )
                {
                    // update reports failure through its return value rather than an exception.
                    throw new ComparisonException( ComparisonErrorCode.importProfileError );
                }
            }
        }
        catch( Exception ex )
        {
            PDFCWebGuiServerPlugin.LOGGER.error( ex );
            throw new ComparisonException( ComparisonErrorCode.importProfileErrorWithCause, ex.getLocalizedMessage() );
        }
        // In the update branch this is the requested name unchanged, which may be null.
        return new Response( profileName );
    }

    @Override
    public ImportProfileDrive.Response invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, ImportProfileDriveRequest requestData )
            throws IOException
    {
        return handleImportProfile( request, response, requestData );
    }
}
