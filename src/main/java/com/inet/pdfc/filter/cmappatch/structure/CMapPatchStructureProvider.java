/*
 * Contributes one on/off option for the CMAPPATCH filter to the PDFC profile configuration, and
 * writes changes to that option back into the profile. The option is added in addPropertiesTo only
 * for the optimizing filter property group, and only when an OCR factory is installed and it can
 * run Tesseract. Both reading and saving treat the option as the presence of "CMAPPATCH" in the
 * profile's FILTERS list. Both use the profile persistence that PDFCProfileStructureProvider
 * resolves from the settings. The other structure hooks add nothing and do not validate.
 */
package com.inet.pdfc.filter.cmappatch.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.cmappatch.CMapPatchPlugin;
import com.inet.pdfc.ocr.OcrFactory;
import com.inet.pdfc.plugin.PluginManager;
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
 * Adds the CMapPatch filter option to the PDFC profile configuration if OCR with Tesseract is available.
 *
 */
public class CMapPatchStructureProvider extends AbstractStructureProvider
{

    /**
     * No groups are contributed, so the option only appears through addPropertiesTo.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean filterAdvanced, @Nonnull ConfigStructureSettings settings )
    {

    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean filterAdvanced,
                                 @Nonnull ConfigStructureSettings settings )
    {

    }

    /**
     * No icon, since this provider adds no categories.
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey,
                                     boolean filterAdvanced, @Nonnull ConfigStructureSettings settings )
    {

    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey,
                                 boolean filterAdvanced, @Nonnull ConfigStructureSettings settings )
    {
        // Any other property group key leaves the set untouched.
        if( "propertygroup.pdfccompareconfig.filteroptimizing".equals( propertyGroupKey ) )
        {
            // This may yield null when no OCR plugin is present, and the null check below relies
            // on that.
            OcrFactory service = PluginManager.getOptional( OcrFactory.class );

            try
            {
                // If createInstance or tryTesseract throws, the catch below swallows it, and the
                // structure is built without the option.
                if( service != null && service.createInstance().tryTesseract() )
                {
                    ProfilePersistence persistence = PDFCProfileStructureProvider.getConfigurationPersistence( settings );

                    // Without a persistence, a fresh DefaultProfile supplies the shown value, so
                    // the option reflects the default FILTERS list.
                    DefaultProfile profile = persistence == null ? new DefaultProfile() : persistence.getProfile();
                    String key = CMapPatchPlugin.FILTER_KEY.getKey();
                    // Becomes "true" when "CMAPPATCH" is an entry of the FILTERS list and "false"
                    // otherwise, for example a list without it gives "false".
                    String value = Boolean.toString( EnumParser.isInList( "CMAPPATCH", profile.getString( PDFCProperty.FILTERS ) ) );
                    // The label and tooltip are translated from the filter key and from the key
                    // with ".tooltip" appended.
                    configProperties.add( new BooleanConfigProperty( 550, key, "Boolean", translate( settings, key ),
                                                                     null, translate( settings, key + ".tooltip" ), value ) );
                }
            }
            catch( Throwable e )
            {
                //avoid failing the create of the structure if any of the OCR services fail
            }
        }
    }

    @Override
    public @Nonnull String getApplicationKey()
    {
        // Ties this provider to the PDFC application's configuration structure.
        return "PDFC";
    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> validationMessages,
                          @Nonnull ArrayList<ConfigConditionAction> children, @Nonnull ConfigStructureSettings settings )
    {

    }

    @Override
    public void addConditionsTo( List<ConfigConditionAction> children, String groupKey, boolean filterAdvanced, ConfigStructureSettings settings )
    {

    }

    @Override
    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings )
    {
        // Only the CMAPPATCH filter key is handled here, and every other key falls through to the
        // base class.
        if( CMapPatchPlugin.FILTER_KEY.getKey().equals( key ) )
        {
            // find persistence for user who called structure
            ProfilePersistence persistence = PDFCProfileStructureProvider.getConfigurationPersistence( settings );

            // Without a persistence there is no profile to write, so the key is passed on to the
            // base class instead.
            if( persistence == null )
            {
                return super.save( key, value, settings );
            }
            DefaultProfile profile = persistence.getProfile();
            // Boolean.valueOf is true only for "true" in any letter case, so any other text,
            // including null, turns the filter off.
            boolean newValue = Boolean.valueOf( value );
            boolean isInList = EnumParser.isInList( "CMAPPATCH", profile.getString( PDFCProperty.FILTERS ) );
            // The profile is modified and saved only when the requested state differs from the
            // current one.
            if( newValue != isInList )
            {
                // Adds "CMAPPATCH" to the FILTERS list when newValue is true, and removes it when
                // false.
                EnumParser.modifyListProperty( PDFCProperty.FILTERS, "CMAPPATCH", newValue, profile );

                savePersistence( persistence );
            }
            // SAVE is reported even when no change was needed or the save below failed and was
            // only logged.
            return ConfigStructure.SaveState.SAVE;
        }
        return super.save( key, value, settings );
    }

    /**
     * save persistence
     *
     * @param persistence to save
     */
    protected void savePersistence( ProfilePersistence persistence )
    {
        // The manager is looked up on each save rather than cached.
        ProfilePersistenceManager manager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        try
        {
            // The profile is stored under the account of the user who made the call.
            manager.save( persistence, UserManager.getInstance().getCurrentUserAccountID() );
        }
        catch( IOException e )
        {
            // The IOException is logged and not rethrown, so the caller cannot see that the write
            // failed.
            PDFCCore.LOGGER_CORE.error( e );
        }
    }

}
