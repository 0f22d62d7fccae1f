/*
 * Adds the baseline table options to the existing filter-optimizing property group of the compare
 * configuration and writes changes back to the profile. addPropertiesTo reads the current values
 * from the profile held by the configuration persistence, or from a new DefaultProfile when there
 * is none. It emits a checkbox for the table filter and dependent checkboxes for repeating headers
 * and the "tatr" builder. addConditionsTo enables the dependent checkboxes only while the filter
 * checkbox is true. save maps each of the three keys back onto the profile and persists it only
 * when the stored value actually differs. The "tatr" builder is looked up on every call, and
 * addPropertiesTo and addConditionsTo apply the same tests to it.
 */
package com.inet.pdfc.filter.baselinetable.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.StyledLabelConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModelBuilder;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.server.structure.PDFCProfileStructureProvider;
import com.inet.pdfc.util.EnumParser;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link AbstractStructureProvider} to provide the configuration for the {@link BaselineTablePlugin}.
 */
public class BaselineTableOptionsProvider extends AbstractStructureProvider
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings model )
  {
    // no groups to add
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                               @Nonnull ConfigStructureSettings model )
  {
    // no categories to add
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getCategoryIcon( @Nonnull String categoryKey )
  {
    // no included categories, therefore no icons to provide
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey,
                                   boolean advanced, @Nonnull ConfigStructureSettings model )
  {
    // no included categories, therefore no property groups
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey,
                               boolean advanced, @Nonnull ConfigStructureSettings model )
  {
    // Only the filter-optimizing group receives properties; any other group key leaves the set
    // unchanged.
    switch( propertyGroupKey )
    {
      case "propertygroup.pdfccompareconfig.filteroptimizing":
        ProfilePersistence persistence = PDFCProfileStructureProvider.getConfigurationPersistence( model );
        // Without a persistence, a new DefaultProfile supplies the values, so the checkboxes show
        // its defaults instead of stored settings.
        DefaultProfile defaultProfile = persistence != null ? persistence.getProfile() : new DefaultProfile();
        //table filter provided by this plugin
        String key = BaselineTablePlugin.FILTER_KEY.getKey();
        // The filter checkbox has no property of its own: it is "true" exactly when BASELINETABLE
        // appears in the FILTERS list of the profile.
        String value = Boolean.toString( EnumParser.isInList( "BASELINETABLE", defaultProfile.getString( PDFCProperty.FILTERS ) ) );
        // The order values 400, 401 and 402 keep the filter checkbox ahead of the two options that
        // depend on it.
        configProperties.add( new BooleanConfigProperty( 400, key, "Boolean", translate( model, key ), null,
                                                         translate( model, key + ".tooltip" ), value ) );
        //header settings
        key = BaselineTablePlugin.HEADER_KEY.getKey();
        value = defaultProfile.getString( BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER );
        BooleanConfigProperty property = new BooleanConfigProperty( 401, key, "Boolean", translate( model, key ), null,
                                                                    translate( model, key + ".tooltip" ), value );
        // Level 1 places the header option one level below the filter checkbox, matching the
        // enable condition built in addConditionsTo.
        property.setLevel( 1 );
        configProperties.add( property );
        try
        {
          // The catch below treats an IllegalArgumentException from this lookup as "no tatr
          // builder registered", and the TATR option is then omitted.
          TableModelBuilder extension = ServerPluginManager.getInstance()
                                                                               .getSingleInstanceByName( TableModelBuilder.class, "tatr",
                                                                                                         false );
          //TATR
          key = BaselineTablePlugin.TATR_KEY.getKey();
          value = defaultProfile.getString( BaselineTablePlugin.TABLE_USE_TATR );
          property = new BooleanConfigProperty( 402, key, "Boolean", translate( model, key ), null, translate( model, key + ".tooltip" ), value );
          property.setLevel( 1 );
          // The TATR checkbox appears only while the builder is active in the configuration. A
          // null status means it is usable, and everyone sees the checkbox. A non-null status
          // shows the checkbox only to administrators, together with the status text.
          if( extension.isActiveInConfig() )
          {
            String status = extension.getStatus();
            if( status == null )
            {
              configProperties.add( property );
            }
            else
              if( SystemPermissionChecker.isAdministrator() )
              {
                configProperties.add( property );
                //the TATR builder is not usable, show its status as a warning
                Set<StyledLabelConfigProperty.Style> styles = new HashSet<>();
                styles.add( StyledLabelConfigProperty.Style.warning );
                // The warning label uses order 522 and the TATR key with ".status" appended, and
                // it shows the status string exactly as returned.
                configProperties.add( new StyledLabelConfigProperty( styles, 522, key + ".status", status ) );
              }
          }
        }
        catch( IllegalArgumentException ignore )
        {
          // TATR table model builder is not available
        }
        break;
      default:
        break;
    }
  }

  /**
   * Each of the three handled keys re-reads the profile and compares the new value with the stored
   * one, and it writes and persists only on a change. SAVE is returned even when nothing changed.
   * NONE is returned when no persistence exists or the key is not one of the three. Example: value
   * "true" for the filter key while FILTERS already lists BASELINETABLE skips the write but still
   * returns SAVE.
   */
  @Nonnull
  @Override
  public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings model )
  {
    if( BaselineTablePlugin.FILTER_KEY.getKey().equals( key ) )
    {
      ProfilePersistence persistence = PDFCProfileStructureProvider.getConfigurationPersistence( model );
      // Without a persistence there is no profile to write, so the key is not handled.
      if( persistence == null )
      {
        return ConfigStructure.SaveState.NONE;
      }
      DefaultProfile defaultProfile = persistence.getProfile();
      // Boolean.valueOf treats anything other than a case-insensitive "true", including null, as
      // false.
      boolean isChoosen = Boolean.valueOf( value );
      String listValue = defaultProfile.getString( PDFCProperty.FILTERS );
      if( isChoosen != EnumParser.isInList( "BASELINETABLE", listValue ) )
      {
        // modifyListProperty adds BASELINETABLE to the FILTERS list of the profile or removes it,
        // depending on isChoosen.
        EnumParser.modifyListProperty( PDFCProperty.FILTERS, "BASELINETABLE", isChoosen, defaultProfile );
        savePersistence( persistence );
      }
      return ConfigStructure.SaveState.SAVE;
    }
    if( BaselineTablePlugin.HEADER_KEY.getKey().equals( key ) )
    {
      ProfilePersistence persistence = PDFCProfileStructureProvider.getConfigurationPersistence( model );
      if( persistence == null )
      {
        return ConfigStructure.SaveState.NONE;
      }
      DefaultProfile defaultProfile = persistence.getProfile();
      boolean ignoreRepeatingHeader = Boolean.valueOf( value );
      // Comparing as booleans means "TRUE" and "true" count as equal and trigger no save; on a
      // real change the raw value string is what gets stored.
      if( ignoreRepeatingHeader != defaultProfile.getBool( BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER ) )
      {
        defaultProfile.putValue( BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER, value );
        savePersistence( persistence );
      }
      return ConfigStructure.SaveState.SAVE;
    }
    if( BaselineTablePlugin.TATR_KEY.getKey().equals( key ) )
    {
      ProfilePersistence persistence = PDFCProfileStructureProvider.getConfigurationPersistence( model );
      if( persistence == null )
      {
        return ConfigStructure.SaveState.NONE;
      }
      DefaultProfile defaultProfile = persistence.getProfile();
      boolean useTatr = Boolean.valueOf( value );
      if( useTatr != defaultProfile.getBool( BaselineTablePlugin.TABLE_USE_TATR ) )
      {
        // As with the header flag, the string value is stored unchanged, while the comparison
        // above used its boolean reading.
        defaultProfile.putValue( BaselineTablePlugin.TABLE_USE_TATR, value );
        savePersistence( persistence );
      }
      return ConfigStructure.SaveState.SAVE;
    }

    // Keys of other providers fall through here untouched.
    return ConfigStructure.SaveState.NONE;
  }

  /**
   * Saves the persitence of the current configuration.
   *
   * @param persistence {@link ProfilePersistence} of a configuration.
   */
  protected void savePersistence( ProfilePersistence persistence )
  {
    // The save is attributed to the current user account. An IOException is only logged, so save
    // still reports SAVE even though the change may not have been stored.
    ProfilePersistenceManager manager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
    try
    {
      manager.save( persistence, UserManager.getInstance().getCurrentUserAccountID() );
    }
    catch( IOException e )
    {
      PDFCCore.LOGGER_CORE.error( e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> result,
                        @Nonnull ArrayList<ConfigConditionAction> initializers, @Nonnull ConfigStructureSettings model )
  {
    // no validation needed
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addConditionsTo( List<ConfigConditionAction> result, String categoryKey, boolean advanced,
                               ConfigStructureSettings model )
  {
    // Conditions are added only for the compare configuration category; categoryKey is
    // dereferenced directly and so must not be null.
    if( categoryKey.equals( "category.compare.configuration" ) )
    {
      ConditionGenerator gen = new ConditionGenerator();
      // This condition is true while the filter checkbox is checked, and both dependent options
      // reuse it.
      ConfigCondition tableFilterCondition = gen.createCondition().property( BaselineTablePlugin.FILTER_KEY.getKey() ).equals().value(
                                                                                                                                       Boolean.TRUE );
      //header settings depend on the table filter
      result.add( gen.enableActionFor( tableFilterCondition, BaselineTablePlugin.HEADER_KEY.getKey() ) );
      try
      {
        TableModelBuilder extension = ServerPluginManager.getInstance()
                                                                             .getSingleInstanceByName( TableModelBuilder.class, "tatr",
                                                                                                       false );
        //TATR settings depend on the table filter as long as the TATR builder is usable
        if( extension.isActiveInConfig() )
        {
          // This is the same status test as in addPropertiesTo. With a null status, the TATR
          // option follows the filter checkbox. With a status, administrators get an alwaysFalse
          // action that keeps it disabled. Other users get no action, since the property is not
          // shown to them.
          if( extension.getStatus() == null )
          {
            result.add( gen.enableActionFor( tableFilterCondition, BaselineTablePlugin.TATR_KEY.getKey() ) );
          }
          else
            if( SystemPermissionChecker.isAdministrator() )
            {
              //if the TATR builder is not usable, the value does not matter and therefore the property should be disabled
              result.add( gen.enableActionFor( gen.alwaysFalse(), BaselineTablePlugin.TATR_KEY.getKey() ) );
            }
        }
      }
      catch( IllegalArgumentException ignore )
      {
        // TATR table model builder is not available
      }
    }
  }

  /**
   * Gets the name of the data store for saving and reading data.
   *
   * @return Application key of PDFC.
   */
  @Override
  public String getApplicationKey()
  {
    return "PDFC";
  }
}
