/*
 * Adds one configuration property, the database login URL, to the "system.action" property group,
 * and shows it only while the "logintype" setting equals "database". The group, category and
 * property-group hooks add nothing. When the "system.action" category is validated with database
 * login selected, the stored URL goes through two checks. The first is a "jdbc:" prefix test, and
 * the second looks for a registered JDBC driver that accepts the URL; each failure adds one
 * Invalid message tied to the URL property.
 */
package com.inet.report.authentication.database.structure;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DatabaseLoginStructureProvider extends AbstractStructureProvider {
    
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean extendedMode,
                             @Nonnull ConfigStructureSettings generatorSettings )
    {
        // no custom groups are added
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupName,
                                 boolean extendedMode, @Nonnull ConfigStructureSettings generatorSettings )
    {
        // no custom categories are added
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // Returns null for every category key, because this provider contributes no categories of
        // its own.
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryName,
                                     boolean extendedMode, @Nonnull ConfigStructureSettings generatorSettings )
    {
        // no custom property groups are added
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> actions, @Nonnull String categoryKey, boolean extendedMode,
                                 @Nonnull ConfigStructureSettings generatorSettings )
    {
        // Only "system.action" produces an action; any other category key leaves the list
        // unchanged.
        switch( categoryKey )
        {
            case "system.action":
                ConditionGenerator generator = new ConditionGenerator();
                // The URL property becomes visible only when "logintype" equals "database", which
                // matches the condition validate checks before testing the URL.
                actions.add( generator
                    .visibleActionFor( generator.createCondition()
                                        .property( "logintype" )
                                        .equals()
                                        .value( "database" ), "database.loginurl" ) );
                break;
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean extendedMode,
                                 @Nonnull ConfigStructureSettings generatorSettings )
    {
        switch( propertyGroupKey )
        {
            case "system.action":
                // Registered as a SimpleText property with an empty default; the final string
                // gives the expected URL shape "jdbc:<subprotocol>:".
                addTo( configProperties, "database.loginurl", "SimpleText", "", generatorSettings,
                       "jdbc:<subprotocol>:" );
                break;
        }
    }

    /**
     * Validates the database login URL if the action category is checked and the database login type is selected.
     * 
     * @param alteredProperty the key of the checked category
     * @param validationMessages receives the validation errors
     * @param conditionActions the condition actions
     * @param generatorSettings the generator settings
     */
    @Override
    public void validate( @Nullable String alteredProperty, @Nonnull ArrayList<ConfigValidationMsg> validationMessages,
                          ArrayList<ConfigConditionAction> conditionActions, @Nonnull ConfigStructureSettings generatorSettings )
    {
        // Calling equals on the literal makes a null alteredProperty skip validation instead of
        // failing.
        if( "system.action".equals( alteredProperty ) )
        {
            // Objects.equals treats an unset login type as a mismatch, so no URL check runs unless
            // database login is actually chosen.
            if( Objects.equals( generatorSettings.getValue( "logintype" ), "database" ) )
            {
                String loginURL = generatorSettings.getValue( "database.loginurl" );
                checkLoginUrl( loginURL, validationMessages, generatorSettings );
            }
        }
    }

    /**
     * A null URL gives false. The test is case-sensitive, so "JDBC:x" fails, while "jdbc:" alone
     * passes.
     */
    public static boolean isJdbcUrl( String url )
    {
        return url != null && url.startsWith( "jdbc:" );
    }

    private void checkLoginUrl( String loginURL, ArrayList<ConfigValidationMsg> validationMessages,
                                ConfigStructureSettings generatorSettings )
    {
        // the URL must start with "jdbc:"
        if( !isJdbcUrl( loginURL ) )
        {
            validationMessages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                    translate( generatorSettings, "database.checkurl" ), "database.loginurl" ) );
            // Returning here keeps the driver lookup from running on a non-JDBC string, so at most
            // one message is added per check.
            return;
        }
        try
        {
            // The returned driver is discarded; only the SQLException matters, and DriverManager
            // throws it when no registered driver accepts the URL, e.g. "jdbc:foo:bar" with no
            // driver for "foo".
            DriverManager.getDriver( loginURL );
        }
        catch( SQLException e )
        {
            // The SQLException is turned into readable text and attached to the same URL property
            // as the prefix error.
            validationMessages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                    StringFunctions.getUserFriendlyErrorMessage( e ), "database.loginurl" ) );
        }
    }
}
