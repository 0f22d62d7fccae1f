package com.inet.pdfc.server.structure;

import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The configuration of a comparison profile in the configuration GUI. The profile that is edited is named by the
 * value {@link #PROFILE_GUID} of the settings; the structure providers of the filter and parser plugins read and save
 * their profile options through {@link #getConfigurationPersistence(ConfigStructureSettings)}.
 */
public class PDFCProfileStructureProvider
{
    /**
     * The key of the settings value with the GUID of the edited profile.
     */
    public static final String PROFILE_GUID = "pdfc.profile.guid";

    /**
     * Returns the profile that is edited with the given settings, as the current user sees it.
     *
     * @param settings the settings of the configuration GUI
     * @return the profile, null if no profile is named, it does not exist or the user can not read it
     */
    @Nullable
    public static ProfilePersistence getConfigurationPersistence( @Nonnull ConfigStructureSettings settings )
    {
        String id = settings.getValue( PROFILE_GUID );
        if( id == null || id.trim().isEmpty() )
        {
            return null;
        }
        ProfilePersistenceManager manager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        try
        {
            return manager.getProfile( UserManager.getInstance().getCurrentUserAccountID(), GUID.valueOf( id.trim() ) );
        }
        catch( IOException | IllegalArgumentException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
            return null;
        }
    }
}
