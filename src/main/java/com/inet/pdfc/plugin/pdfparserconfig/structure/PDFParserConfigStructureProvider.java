/*
 * Supplies the server configuration UI with two settings in the "filteroptimizing" property group
 * and writes changes back to the current user's profile. A three-way select shows the element
 * order source: the ORIGINALORDER filter in the profile's FILTERS list, the USE_PDF_STRUCTURE
 * property, or the default order. A checkbox shows whether NOCMAP is in FILTERS. save maps
 * submitted values back onto the same list entries and property, persisting only when something
 * differs and a profile persistence exists. The remaining provider hooks add nothing.
 */
package com.inet.pdfc.plugin.pdfparserconfig.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.pdfparserconfig.PDFParserConfigPlugin;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.server.structure.PDFCProfileStructureProvider;
import com.inet.pdfc.util.EnumParser;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure for PDFC plugin t configure parse including PDF objects order.
 */
public class PDFParserConfigStructureProvider extends AbstractStructureProvider
{

    /**
     * Serves both as a select option id and as the value save compares against.
     */
    private final String filterKey = PDFParserConfigPlugin.FILTER_KEY.getKey();

    private final String useStructureKey = PDFParserConfigPlugin.KEY_USE_PDF_STRUCTURE.getKey();

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> set, boolean b, @Nonnull ConfigStructureSettings configStructureSettings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> set, @Nonnull String s, boolean b,
                                 @Nonnull ConfigStructureSettings configStructureSettings )
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String s )
    {
        // No category of this provider has its own icon.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> set, @Nonnull String s, boolean b,
                                     @Nonnull ConfigStructureSettings configStructureSettings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo(@Nonnull Set<ConfigProperty> set, @Nonnull String propertyGroup, boolean b, @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // Only this one property group gets entries; every other group name adds nothing.
        switch( propertyGroup )
        {
            case "propertygroup.pdfccompareconfig.filteroptimizing":
                ProfilePersistence persistence = PDFCProfileStructureProvider.getConfigurationPersistence( configStructureSettings );
                // Without a persistence, a fresh DefaultProfile is used, so the UI shows default
                // values.
                DefaultProfile profile = persistence != null ? persistence.getProfile()
                                : new DefaultProfile();
                List<LocalizedKey> list = new ArrayList<>();
                // Default selection, kept when neither ORIGINALORDER is listed nor
                // USE_PDF_STRUCTURE is true.
                String select = "pdfc.filter.DEFAULT_PDFC_ORDER_KEY";
                // The filter list takes precedence: if FILTERS contains ORIGINALORDER and
                // USE_PDF_STRUCTURE is also true, the select still shows filterKey.
                if( EnumParser.isInList( PDFParserConfigPlugin.EXTENSION_NAME, profile.getString( PDFCProperty.FILTERS ) ) )
                {
                    select = filterKey;
                }
                else if( profile.getBool( PDFParserConfigPlugin.PROP_USE_PDF_STRUCTURE ) )
                {
                    select = useStructureKey;
                }
                // Option order here is the order shown in the select: default, original order,
                // then PDF structure.
                list.add( new LocalizedKey( "pdfc.filter.DEFAULT_PDFC_ORDER_KEY", translate( configStructureSettings, "pdfc.filter.DEFAULT_PDFC_ORDER_KEY" ) ) );
                list.add( new LocalizedKey( filterKey, translate( configStructureSettings, filterKey ) ) );
                list.add( new LocalizedKey( useStructureKey, translate( configStructureSettings, useStructureKey ) ) );

                // The property key "PDF_STRUCTURE_KEY" is what save matches to handle this select.
                set.add( new SelectConfigProperty( 507, "PDF_STRUCTURE_KEY", "SimpleText",
                                                   translate( configStructureSettings, "PDF_STRUCTURE_KEY" ), select, null, list ) );

                String key = PDFParserConfigPlugin.FILTER_KEY_CMAP.getKey();
                // The checkbox value is the string "true" or "false", depending on whether NOCMAP
                // appears in FILTERS.
                String cmap = Boolean.toString( EnumParser.isInList( PDFParserConfigPlugin.EXTENSION_NAME_CMAP, profile.getString( PDFCProperty.FILTERS ) ) );

                // The tooltip text comes from the same key with ".tooltip" appended.
                set.add( new BooleanConfigProperty( 510, key, "Boolean",
                                                    translate( configStructureSettings, key ), null, translate( configStructureSettings, key + ".tooltip" ), cmap ) );
                break;
            default:
                break;
        }
    }

    @Override
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings config )
    {
        // Handles the NOCMAP checkbox, keyed by "pdfc.filter.noCMAP".
        if( PDFParserConfigPlugin.FILTER_KEY_CMAP.getKey().equals( key ) )
        {
            ProfilePersistence persistence = PDFCProfileStructureProvider.getConfigurationPersistence( config );
            // Like the display path, a missing persistence falls back to a default profile that is not stored.
            DefaultProfile profile = persistence != null ? persistence.getProfile() : new DefaultProfile();

            // Boolean.valueOf gives true only for "true", ignoring case; any other value, null
            // included, turns the option off.
            Boolean b = Boolean.valueOf( value );
            String oldFilter = profile.getString( PDFCProperty.FILTERS );
            // The profile is only changed and stored when the new state differs from the list and
            // a persistence exists; with a default profile nothing is written.
            if( b != EnumParser.isInList( PDFParserConfigPlugin.EXTENSION_NAME_CMAP, oldFilter ) && persistence != null )
            {
                // Updates the FILTERS list entry for NOCMAP according to b before the profile is
                // saved.
                EnumParser.modifyListProperty( PDFCProperty.FILTERS, PDFParserConfigPlugin.EXTENSION_NAME_CMAP, b, profile );
                saveProfile( persistence );
            }
            // This branch returns SAVE directly without calling super.save.
            return ConfigStructure.SaveState.SAVE;
        }
        else if( "PDF_STRUCTURE_KEY".equals( key ) )
        {
            ProfilePersistence persistence = PDFCProfileStructureProvider.getConfigurationPersistence( config );
            DefaultProfile profile = persistence != null ? persistence.getProfile() : new DefaultProfile();

            // A value that matches neither key, such as the default option id, leaves both flags
            // false and so switches off both order options.
            boolean usePDFStructurOrder = false;
            boolean usePDFStructureTree = false;
            boolean change = false;
            if( filterKey.equals( value ) )
            {
                usePDFStructurOrder = true;
            }
            else if( useStructureKey.equals( value ) )
            {
                usePDFStructureTree = true;
            }
            String oldFilter = profile.getString( PDFCProperty.FILTERS );
            // Example: selecting useStructureKey while FILTERS still lists ORIGINALORDER makes
            // this false vs true, so ORIGINALORDER is dropped and change is set.
            if( usePDFStructurOrder != EnumParser.isInList( PDFParserConfigPlugin.EXTENSION_NAME, oldFilter ) )
            {
                EnumParser.modifyListProperty( PDFCProperty.FILTERS, PDFParserConfigPlugin.EXTENSION_NAME, usePDFStructurOrder, profile );
                change = true;
            }
            // The two checks are independent, so one selection can update both the list and the
            // property in a single save.
            if( profile.getBool( PDFParserConfigPlugin.PROP_USE_PDF_STRUCTURE ) != usePDFStructureTree )
            {
                profile.putValue( PDFParserConfigPlugin.PROP_USE_PDF_STRUCTURE, Boolean.toString( usePDFStructureTree ) );
                change = true;
            }
            // Both updates are stored with one save call, and only when a persistence exists.
            if( change && persistence != null )
            {
                saveProfile( persistence );
            }
        }
        // Reached after the structure select and for every key this provider does not handle.
        return super.save( key, value, config );
    }

    /**
     * Persists the profile for the current user; errors are logged.
     * @param persistence the profile persistence to save
     */
    protected void saveProfile( ProfilePersistence persistence )
    {
        // The manager comes from the plugin manager on each call; the profile is stored under the
        // current user's account id.
        ProfilePersistenceManager persistenceManager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        try
        {
            persistenceManager.save( persistence, UserManager.getInstance().getCurrentUserAccountID() );
        }
        catch( IOException e )
        {
            // An IOException is only logged, so callers of save still return their state even if
            // writing failed.
            PDFCCore.LOGGER_CORE.error( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String s, @Nonnull ArrayList<ConfigValidationMsg> arrayList, @Nonnull ArrayList<ConfigConditionAction> arrayList1, @Nonnull ConfigStructureSettings configStructureSettings )
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( List<ConfigConditionAction> list, String s, boolean b, ConfigStructureSettings configStructureSettings )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApplicationKey()
    {
        return "PDFC";
    }
}
