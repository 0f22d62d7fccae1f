package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.adhoc.server.ComponentLabels;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.renderer.chart.ChartGrouping;
import com.inet.report.adhoc.server.renderer.chart.ChartKeys;
import com.inet.report.adhoc.server.renderer.chart.ChartType;
import com.inet.report.adhoc.server.renderer.crosstab.CrossTabConstants;
import com.inet.report.adhoc.server.renderer.table.TableKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class holding settings for a component.
 */
@JsonData
public class ComponentSettings extends LocalizedKey
{

    /**
     * The valid locations of a controled component. If the componentlocation does not match the location in the
     * configuration window will automatically be switched to the correct tab.
     */
    @InternalApi
    public enum ComponentLocation
    {

        /** The component is in the body section of the report */
        body,
        /** The component is in the header section of the report */
        header,
        /** The component is in the footer section of the report */
        footer;
    }

    /**
     * Groups appear in the order they were added.
     */
    private final List<GroupControl> groups = new ArrayList<GroupControl>();

    /**
     * A second default for the same key replaces the first.
     */
    private Map<String, String> defaultValues = new HashMap<String, String>();

    private boolean expandContent;
    
    private boolean themeChangeRequiredRendering;

    private ComponentLocation location;

    /**
     * Creates a configuration object for a component renderer.
     * 
     * @param componentType the internal name of the component
     */
    public ComponentSettings( @Nonnull String componentType )
    {
        // The label is looked up from the component type, and the location defaults to body.
        this( componentType, ComponentLabels.getLabel( componentType ) );
    }
    
    /**
     * Creates a configuration object for a component renderer with the component being in the body section by default.
     * 
     * @param componentType the internal name of the component
     * @param componentLabel the name of the component used in the UI
     */
    public ComponentSettings( @Nonnull String componentType, @Nonnull String componentLabel )
    {
        this( componentType, componentLabel, ComponentLocation.body );
    }

    /**
     * Creates a configuration object for a component renderer.
     * 
     * @param componentType the internal name of the component
     * @param location the location of the component
     */
    public ComponentSettings( @Nonnull String componentType, @Nonnull ComponentLocation location )
    {
        this( componentType, ComponentLabels.getLabel( componentType ), location );
    }
    
    /**
     * Creates a configuration object for a component renderer.
     * 
     * @param componentType the internal name of the component
     * @param componentLabel the name of the component used in the UI
     * @param location the location of the component
     */
    public ComponentSettings( @Nonnull String componentType, @Nonnull String componentLabel, @Nonnull ComponentLocation location )
    {
        super( componentType, componentLabel );
        this.location = location;
    }

    /**
     * Get the components location.
     * 
     * @return the location {@link ComponentLocation}
     */
    public ComponentLocation getComponentLocation()
    {
        return location;
    }

    /**
     * Grow the configured component to 100% so it takes all the available space. Use it with care otherwise it can make the
     * UI really bad.
     * 
     * @param expandContent whether to grow the component
     */
    public void setExpandContent( boolean expandContent ) {
        this.expandContent  = expandContent;
    }
    
    /**
     * If this component inherits style from the theme, then, if this property is 'true',
     * changing theme should trigger a re-rendering for the preview.
     * 
     * @param themeChangeRequiredRendering whether to re-render when theme changes
     */
    public void setThemeChangeRequiredRendering( boolean themeChangeRequiredRendering )
    {
        this.themeChangeRequiredRendering = themeChangeRequiredRendering ;
    }

    /**
     * Add a new group to the control.
     * 
     * @param key the group key
     * @return the new group
     */
    public @Nonnull GroupControl addGroup( @Nonnull String key )
    {
        GroupControl result = new GroupControl( key );
        groups.add( result );
        return result;
    }

    /**
     * Add a new group to the control with additional information
     * 
     * @param key the section key
     * @param label the section label
     * @return the new group
     */
    public @Nonnull GroupControl addGroup( @Nonnull String key, @Nullable String label )
    {
        GroupControl result = new GroupControl( key, label );
        groups.add( result );
        return result;
    }

    /**
     * Add a default value to this component in the designer.
     * 
     * @param key the key of the value
     * @param value the default value itself
     */
    public void addDefaultValue( String key, String value )
    {
        this.defaultValues.put( key, value );
    }

    /**
     * Create a server model object {@link AdHocDefinition} for the given ui model.
     * 
     * @param componentId Id of the given model
     * @param componentType the component type the resulting definition should describe
     * @param uiModel The model configured in the UI
     * @param validate {@code true} if the model needs validation
     * @return the server model
     * @throws ValidationException iff the given model is invalid
     */
    public static @Nonnull AdHocDefinition toServerModel( @Nonnull GUID componentId, @Nonnull String componentType, @Nonnull Map<String, String> uiModel, boolean validate ) throws ValidationException
    {
        // The factory is looked up by component type; the code does not handle a type that has no
        // registered factory.
        AdHocRendererFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( AdHocRendererFactory.class, componentType, false );
        HashMap<String, Object> resultMap = new HashMap<>();
        // The factory fills the result map in place.
        factory.convertUiModeltoServerModel( uiModel, resultMap );
        AdHocDefinition result = new AdHocDefinition( componentId, componentType, resultMap );
        // Validation is optional, so callers can build drafts that are not yet valid.
        if( validate )
        {
            factory.validate( result );
        }
        return result;
    }

    /**
     * Create the UI model for the given {@link AdHocDefinition}.
     * 
     * @param definition The definition to convert to UI
     * @return the {@link Map} with the UI names of the properties as keys and the option the corresponding field should select
     *         as value
     */
    public static @Nonnull Map<String, String> toUiModel( @Nonnull AdHocDefinition definition )
    {
        // The factory is chosen by the definition's extension name, which must match a registered
        // renderer.
        AdHocRendererFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( AdHocRendererFactory.class, definition.getExtensionName(), false );
        Map<String, Object> defProps = definition.getProperties();

        // convert server model to ui model
        HashMap<String, String> resultMap = new HashMap<String, String>();
        factory.convertServerModeltoUiModel( defProps, resultMap );
        return resultMap;
    }
    
    /**
     * Change the type of an existing component, adjusting properties if they exist in both types and have only
     * a different key and no structural changes on their values.
     *
     * @param oldDef The component that was configured so far
     * @param newType The new type that the component should be
     * @return the converted component
     */
    public static @Nonnull AdHocDefinition convertComponentType( @Nonnull AdHocDefinition oldDef, @Nonnull String newType )
    {
        // The same type returns the same instance, not a copy.
        if( newType.equals( oldDef.getExtensionName() ) )
        {
            return oldDef;
        }

        // The old definition's property map is modified in place and then shared by the new
        // definition.
        Map<String, Object> properties = oldDef.getProperties();

        // chart or crosstab => table
        if( newType.equals( "table" ) )
        {
            // An existing target value is never overwritten; only missing keys are filled from the
            // other types.
            if( properties.get( TableKeys.VALUES ) == null )
            {
                String chartValues = (String)properties.get( ChartKeys.VALUES );
                if( chartValues != null )
                {
                    // Chart values are a single entry without brackets, so they are wrapped into a
                    // list; "x" becomes "[x]".
                    properties.put( TableKeys.VALUES, "[" + chartValues + "]" );
                }
                else
                {
                    // Crosstab values are already a bracketed list and are copied unchanged.
                    String crossTabValues = (String)properties.get( CrossTabConstants.VALUES );
                    if( crossTabValues != null )
                    {
                        properties.put( TableKeys.VALUES, crossTabValues );
                    }
                }
            }
            if( properties.get( TableKeys.GROUPS ) == null )
            {
                String chartGroups = (String)properties.get( ChartKeys.GROUPS );
                // Chart groups take precedence over crosstab groups.
                if( chartGroups == null )
                {
                    chartGroups = (String)properties.get( CrossTabConstants.GROUPS );
                }
                if( chartGroups != null )
                {
                    properties.put( TableKeys.GROUPS, chartGroups );
                }
            }
        }

        // table or chart => crosstab
        else if( newType.equals( "crosstab" ) )
        {
            if( properties.get( CrossTabConstants.GROUPS ) == null )
            {
                String tableGroups = (String)properties.get( TableKeys.GROUPS );
                // Table groups take precedence over chart groups.
                if( tableGroups == null )
                {
                    tableGroups = (String)properties.get( ChartKeys.GROUPS );
                }
                if( tableGroups != null )
                {
                    properties.put( CrossTabConstants.GROUPS, tableGroups );
                }
            }
            // The crosstab flag gets the default "false" only when it is missing.
            properties.putIfAbsent( CrossTabConstants.BOOLEAN_FLAG, "false" );
            // Table values are copied even when null, which then only adds a null entry if the key
            // is absent.
            properties.putIfAbsent( CrossTabConstants.VALUES, (String)properties.get( TableKeys.VALUES ) );
        }

        // table or crosstab => chart
        else if( newType.equals( "chart" ) )
        {
            if( properties.get( ChartKeys.VALUES ) == null )
            {
                String tableRow = (String)properties.get( TableKeys.VALUES );
                // A value of length 2 or less, such as "[]", counts as empty, and the crosstab
                // values are tried instead.
                if( tableRow == null || tableRow.length() <= 2 )
                {
                    tableRow = (String)properties.get( CrossTabConstants.VALUES );
                }
                if( tableRow != null && tableRow.length() > 2 )
                {
                    // "[a]" becomes "a", so a list with several entries becomes one comma-joined
                    // string.
                    properties.put( ChartKeys.VALUES, tableRow.substring( 1, tableRow.length() - 1 ) ); // remove brackets!
                }
            }
            if( properties.get( ChartKeys.GROUPS ) == null )
            {
                String tableGroups = (String)properties.get( TableKeys.GROUPS );
                if( tableGroups == null )
                {
                    tableGroups = (String)properties.get( CrossTabConstants.GROUPS );
                }
                if( tableGroups != null )
                {
                    properties.put( ChartKeys.GROUPS, tableGroups );
                }
            }
            // A new chart defaults to a bar chart with one group unless these keys are already
            // set.
            properties.putIfAbsent( ChartKeys.CHART_TYPE, ChartType.bar.name() );
            properties.putIfAbsent( ChartKeys.GROUPING, ChartGrouping.oneGroup.name() );
        }

        // The component id is kept, so the converted component replaces the old one.
        return new AdHocDefinition( oldDef.getComponentId(), newType, properties );
    }

}
