/*
 * Supplies configuration structure for two entries: a license group that shows this machine's IP
 * addresses and processor count, and a trial-generation action that offers a boolean option plus a
 * choice of IP address. addPropertyGroupsTo first turns a category key into a property group key,
 * and addPropertiesTo then fills that group with properties. Both methods use the key
 * "action.generateTrial", so the trial action takes the same path through each switch. action()
 * answers that command with a popup message. The other hooks add nothing: groups, categories and
 * validation are left unchanged, and no category icon is returned.
 */
package com.inet.report.plugins.structure;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the configuration structure for the license system information and the trial generation.
 */
public class LicenseConfigStructureProvider extends AbstractStructureProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> configGroups, boolean advancedView,
                             @Nonnull ConfigStructureSettings configStructureSettings )
    {
        //do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> configCategories, @Nonnull String groupKey,
                                 boolean advancedView, @Nonnull ConfigStructureSettings configStructureSettings )
    {
        //do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // Null is returned for every category key, so no category gets an icon from this provider.
        return null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups,
                                     @Nonnull String categoryKey, boolean advancedView,
                                     @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // Only these two category keys add a group; for any other key the set is left unchanged.
        // Both groups get order 100.
        switch( categoryKey )
        {
            case "category.license":
            {
                // license details
                configPropertyGroups
                    .add( new ConfigPropertyGroup( 100, "group.license.system",
                                                   CoreSystemStructureProvider.INSTANCE.translate( configStructureSettings,
                                                                                                   "group.license.system" ) ) );

                break;
            }
            case "action.generateTrial" :
            {
                // The group key is the same as the category key, so the matching case in
                // addPropertiesTo is "action.generateTrial" and not a separate group name.
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "action.generateTrial" ));
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey,
                                 boolean advancedView, @Nonnull ConfigStructureSettings configStructureSettings )
    {
        switch( propertyGroupKey )
        {
            case "group.license.system":
            {
                // Each address is appended with a trailing ", ", and the substring at the property
                // call cuts off the last two characters. For example, two addresses a and b build
                // "a, b, ", which is shown as "a, b".
                StringBuilder sb = new StringBuilder();

                InetAddress[] availableIPAddresses =
                    ConfigurationManager.getInstance().getAvailableIPAddresses();

                for( InetAddress availableIPAddress : availableIPAddresses )
                {
                    sb.append( availableIPAddress.getHostAddress() ).append( ", " );
                }

                configProperties.add( new ConfigProperty( 100, "license.systeminfo.ips", "KeyLabel",
                                                          translate( configStructureSettings, "license.systeminfo.ips" ),
                                                          sb.substring( 0, sb.length() - 2 ),
                                                          null, null ) );

                // The processor count is read from the running JVM each time the structure is
                // built, so it reflects the current runtime and not a stored value.
                int availableProcessors = Runtime.getRuntime().availableProcessors();
                configProperties.add( new ConfigProperty( 200, "license.systeminfo.processors", "KeyLabel",
                                                          translate( configStructureSettings,
                                                                     "license.systeminfo.processors" ),
                                                          String.valueOf( availableProcessors ), null, null ) );
                break;
            }
            case "action.generateTrial" :
            {
                // The order number comes from the set's current size, so it depends on what the
                // set already holds. On an empty set it is 0; with two entries already present it
                // is 200. The description key goes in before the label key in the argument list.
                configProperties.add( new BooleanConfigProperty( configProperties.size() * 100,
                    "license.generateTrial.plus", "Boolean",
                    translate( configStructureSettings,
                        "license.generateTrial.plus.description" ),
                    translate( configStructureSettings,
                        "license.generateTrial.plus" ), null, "true" ) );

                InetAddress[] availableIPAddresses =
                        ConfigurationManager.getInstance().getAvailableIPAddresses();
                // Only the first address in array order is kept here, and it is passed on below as
                // the select's value.
                String firstIp = "";
                List<LocalizedKey> items = new ArrayList<>();
                for( InetAddress availableIPAddress : availableIPAddresses )
                {
                    String hostAddress = availableIPAddress.getHostAddress();
                    if(firstIp.isEmpty())
                    {
                        firstIp = hostAddress;
                    }

                    // Each address becomes one option, in the order the configuration manager
                    // returns them. The second argument is null for every option.
                    items.add( new LocalizedKey(hostAddress, null));

                }

                // The inherited helper gets the first address and the full option list for the
                // "license.generateTrial.ip" select.
                addSelectTo( configProperties, "license.generateTrial.ip", firstIp,"SimpleText",
                    configStructureSettings, items);
                break;
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> configValidationMsgs,
                          @Nonnull ArrayList<ConfigConditionAction> list,
                          @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void action( @Nonnull String actionCommand, @Nonnull ArrayList<ConfigValidationMsg> actionList,
                        @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // Only the trial command produces a response; any other command leaves actionList
        // unchanged.
        switch( actionCommand )
        {
            case "action.generateTrial" :
                {
                    // The message goes in at index 0, so it comes before any entries already in
                    // actionList. It is a popup message that carries the command string.
                    actionList.add( 0, new ConfigValidationMsg( ConfigValidationMsg.Type.Popup, null, actionCommand ) );
                }
        }
    }
}
