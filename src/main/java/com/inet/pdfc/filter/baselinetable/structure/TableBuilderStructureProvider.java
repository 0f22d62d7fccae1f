/*
 * Builds the "categorie.table" category under the comparison group, listing one option per
 * registered TableModelBuilder. When the TATR builder still needs an install, it also adds a
 * separate group whose action starts the check. Every method fetches the current builder list from
 * DynamicExtensionManager on each call, and save finds a builder by its extension name rather than
 * keeping a reference. Builders that report a status text get a warning label. Those builders, and
 * always-active ones, get a checkbox that is permanently disabled. save runs the base save and
 * then toggles the matching builder's active flag.
 */
package com.inet.pdfc.filter.baselinetable.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.StyledLabelConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModelBuilder;
import com.inet.pdfc.filter.baselinetable.tatr.TatrTableModelBuilder;
import com.inet.plugin.DynamicExtensionManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link AbstractStructureProvider} to provide the structure of the options for the {@link TableModelBuilder}.
 */
public class TableBuilderStructureProvider extends AbstractStructureProvider
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings model )
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                               @Nonnull ConfigStructureSettings model )
  {
    // Only the comparison group gains the table category; other groups are left as they are.
    switch( groupKey )
    {
      case "group.comparison":
        categories.add( new ConfigCategory( 710, "categorie.table", translate( model, "categorie.table" ), "pdfc-table" ) );
        break;
      default:
        break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URL getCategoryIcon( @Nonnull String categoryKey )
  {
    switch( categoryKey )
    {
      case "categorie.table":
        // The icon is resolved relative to this class's package; getResource yields null when the
        // file is not found.
        return this.getClass().getResource( "filter_table_48.png" );
      default:
        return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey,
                                   boolean advanced, @Nonnull ConfigStructureSettings model )
  {
    switch( categoryKey )
    {
      case "categorie.table":
        String group = "group.table.builders";
        configPropertyGroups.add( new ConfigPropertyGroup( 1, group, translate( model, group ) ) );

        // Each TATR builder that still needs an install adds the install group with its action;
        // other builders add nothing here.
        final List<TableModelBuilder> builders = DynamicExtensionManager.getInstance().get( TableModelBuilder.class );
        for( TableModelBuilder builder : builders )
        {
          if( builder instanceof TatrTableModelBuilder tatrBuilder )
          {
            // The install group is offered only when the builder reports a status, requires an
            // install and is not already installing, so it does not reappear while an install
            // runs.
            if( builder.getStatus() != null && tatrBuilder.isInstallRequired()
                && tatrBuilder.getCheckState() != TatrTableModelBuilder.CheckState.installing )
            {
              // If creating the action or group throws anything, only the install group is left
              // out; the builders group added above remains.
              try
              {
                final ConfigAction loadDepsAction =
                  new ConfigAction( "action.loadDeps", translate( model, "action.loadDeps" ) );
                group = "group.loadDeps";
                configPropertyGroups.add( new ConfigPropertyGroup( 3000, group, translate( model, group ), loadDepsAction ) );
              }
              catch( Throwable t )
              {
                // the group is omitted if the action can not be created
              }
            }
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey,
                               boolean advanced, @Nonnull ConfigStructureSettings model )
  {
    switch( propertyGroupKey )
    {
      case "group.table.builders":
        // A label heads the group, followed by one option per builder in the order the extension
        // manager returns them.
        addTo( configProperties, "table.detection.label", "Label", model );
        final List<TableModelBuilder> builders = DynamicExtensionManager.getInstance().get( TableModelBuilder.class );
        for( TableModelBuilder builder : builders )
        {
          addTo( configProperties, builder.getConfigKey(), model );
          String configStatus = builder.getStatus();
          if( configStatus != null )
          {
            // The order value comes from the number of entries collected so far: after the label
            // and one builder checkbox the size is 2, giving 199.
            int level = configProperties.size() * 100 - 1;
            Set<StyledLabelConfigProperty.Style> styles = new HashSet<>();
            styles.add( StyledLabelConfigProperty.Style.warning );
            StyledLabelConfigProperty label =
              new StyledLabelConfigProperty( styles, level, "pdfc.table." + builder.getExtensionName() + ".status", configStatus );
            configProperties.add( label );
          }
        }
        break;
      case "group.loadDeps":
        // An empty style set gives a plain label; order 3001 follows the group's own 3000.
        Set<StyledLabelConfigProperty.Style> styles = new HashSet<>();
        configProperties.add(
                              new StyledLabelConfigProperty( styles, 3001, "group.loadDeps.label",
                                                             translate( model, "group.loadDeps.label" ) ) );
        break;
      default:
        break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addConditionsTo( @Nonnull List<ConfigConditionAction> result, @Nonnull String categoryKey, boolean advanced,
                               @Nonnull ConfigStructureSettings model )
  {
    ConditionGenerator gen = new ConditionGenerator();
    final List<TableModelBuilder> builders = DynamicExtensionManager.getInstance().get( TableModelBuilder.class );
    switch( categoryKey )
    {
      case "categorie.table":
        for( TableModelBuilder builder : builders )
        {
          // A builder with a status text, or one that is always active, gets an alwaysFalse enable
          // action, so the user can never toggle its checkbox.
          if( builder.getStatus() != null || builder.isAlwaysActive() )
          {
            result.add( gen.enableActionFor( gen.alwaysFalse(), builder.getConfigKey().getKey() ) );
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void action( @Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> msgs,
                      @Nonnull ConfigStructureSettings model )
  {
    switch( actionKey )
    {
      case "action.loadDeps":
        final List<TableModelBuilder> builders = DynamicExtensionManager.getInstance().get( TableModelBuilder.class );
        for( TableModelBuilder builder : builders )
        {
          if( builder instanceof TatrTableModelBuilder tatrBuilder )
          {
            // The status returned by checkAndGetStatus is not used. A Valid and a Reload message
            // are added for each TATR builder whatever the check returned, so several TATR
            // builders would add several pairs.
            tatrBuilder.checkAndGetStatus( false );
            msgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid,
                                               translate( model, "action.loadDeps.success" ), "action.loadDeps" ) );
            msgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Reload,
                                               translate( model, "action.loadDeps.success" ), "action.loadDeps" ) );
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> result,
                        @Nonnull ArrayList<ConfigConditionAction> initializers, @Nonnull ConfigStructureSettings model )
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings model )
  {
    // The base save runs first for every key, and its state is returned unchanged; the builder
    // update below never alters the result.
    ConfigStructure.SaveState state = super.save( key, value, model );
    if( key.startsWith( "pdfc.table." ) )
    {
      // The builder name is the key minus the prefix, for example "pdfc.table.tatr" gives "tatr".
      // When no builder has that name, as with a "pdfc.table.tatr.status" key, nothing is changed.
      final String builderName = key.substring( "pdfc.table.".length() );
      TableModelBuilder builder = null;
      final List<TableModelBuilder> builders = DynamicExtensionManager.getInstance().get( TableModelBuilder.class );
      for( TableModelBuilder availableBuilder : builders )
      {
        if( availableBuilder.getExtensionName().equals( builderName ) )
        {
          builder = availableBuilder;
          break;
        }
      }
      if( builder != null )
      {
        // parseBoolean deactivates the builder for any value other than a case-insensitive "true",
        // including null.
        builder.setActiveInConfig( Boolean.parseBoolean( value ) );
      }
    }
    return state;
  }
}
