/*
 * Builds the error-handler part of a configuration structure: one category, one property group
 * inside it, and five properties (activation flag, recipients, sending interval, exclusions and
 * log level). String keys link the methods: the category key added in addCategoriesTo is the one
 * matched by getCategoryIcon, addPropertyGroupsTo, addConditionsTo and validate, and the group key
 * added in addPropertyGroupsTo is the one addPropertiesTo matches. The conditions enable the four
 * other properties only while activation is true, and validate checks recipients and exclusions
 * only in that same state. The only field is the constant level-name table.
 */
package com.inet.report.error.structure;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.report.error.ErrorHandlerServerPlugin;
import com.inet.report.error.ExcludeList;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration structure of the error handler.
 */
public class ErrorHandlerConfigProvider extends AbstractStructureProvider
{
    /**
     * Labels indexed by level number; index 0 is never offered as a choice, because the loop in
     * addPropertiesTo starts at 1.
     */
    private static final String[] LOG_LEVELS = new String[]{ "STATUS", "ERROR", "WARN", "INFO", "DEBUG" };

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> configGroupSet, boolean restricted, @Nonnull ConfigStructureSettings privileges )
    {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> configCategorySet, @Nonnull String group, boolean restricted,
                                 @Nonnull ConfigStructureSettings privileges )
    {
        switch( group )
        {
            case "categorygroup.communication":
                // The category is offered only when both restricted is true and privileges report
                // plus; otherwise the communication group gets nothing from this provider.
                if( restricted && privileges.isPlus() )
                {
                    // The 500 is the category's ordering weight, and its key must match the
                    // strings tested in the other methods of this class.
                    configCategorySet.add( new ConfigCategory( 500, "category.errorhandler",
                                                               translate( privileges, "category.errorhandler" ),
                                                               "components-error" ) );
                }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String category )
    {
        switch( category )
        {
            case "category.errorhandler":
                Class<? extends ErrorHandlerConfigProvider> clazz = getClass();
                // The icon is looked up relative to this class's package; a missing resource makes
                // getResource return null.
                return clazz.getResource( "error_48.png" );
        }
        // Any category other than the error-handler one has no icon here.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroupSet, @Nonnull String category,
                                     boolean restricted, @Nonnull ConfigStructureSettings privileges )
    {
        switch( category )
        {
            case "category.errorhandler":
                // This key is the one addPropertiesTo switches on, so renaming it in one place
                // alone would leave the group empty.
                configPropertyGroupSet.add( new ConfigPropertyGroup( 100, "group.errorhandler" ) );
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> list, @Nonnull String category, boolean restricted,
                                 @Nonnull ConfigStructureSettings privileges )
    {
        switch( category )
        {
            case "category.errorhandler":
                ConditionGenerator condGen = new ConditionGenerator();
                // One condition, activated equals Boolean.TRUE, is shared by all four actions
                // below; the activation flag itself is not controlled by it.
                ConfigCondition enabledCond = condGen.createCondition().property( ErrorHandlerServerPlugin.KEY_ACTIVATED ).equals()
                        .value( Boolean.TRUE );

                list.add( condGen.enableActionFor( enabledCond, ErrorHandlerServerPlugin.KEY_TO ) );
                list.add( condGen.enableActionFor( enabledCond, ErrorHandlerServerPlugin.KEY_REPEAT_TIME ) );
                list.add( condGen.enableActionFor( enabledCond, ErrorHandlerServerPlugin.KEY_EXCLUDED ) );
                list.add( condGen.enableActionFor( enabledCond, ErrorHandlerServerPlugin.KEY_LOGLEVEL ) );
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configPropertySet, @Nonnull String propertyGroup, boolean restricted,
                                 @Nonnull ConfigStructureSettings privileges )
    {
        switch( propertyGroup )
        {
            case "group.errorhandler":
                addTo( configPropertySet, ErrorHandlerServerPlugin.KEY_ACTIVATED, privileges );

                /*
                 * Recipients
                 */
                addTo( configPropertySet, ErrorHandlerServerPlugin.KEY_TO, privileges );

                /*
                 * Sending interval
                 */
                List<UnitConfigProperty.Unit> units = new ArrayList<>();
                // Each factor is relative to seconds, which have factor 1: an hour is 3600
                // seconds, so its factor is 1/3600, and a minute's is 1/60.
                units.add( new UnitConfigProperty.Unit( 1. / 3600, translate( privileges, "Hours" ) ) );
                units.add( new UnitConfigProperty.Unit( 1. / 60, translate( privileges, "Minutes" ) ) );
                units.add( new UnitConfigProperty.Unit( 1., translate( privileges, "Seconds" ) ) );
                addUnitTo( configPropertySet, ErrorHandlerServerPlugin.KEY_REPEAT_TIME, privileges, units );

                /*
                 * Excluded
                 */
                addTo( configPropertySet, ErrorHandlerServerPlugin.KEY_EXCLUDED, "SimpleText", privileges );

                /*
                 * Log level
                 */
                List<LocalizedKey> logLevelValues = new ArrayList<>();
                // Builds choices "1" to "4" labelled ERROR, WARN, INFO and DEBUG; STATUS at index
                // 0 is skipped.
                for( int i = 1; i < LOG_LEVELS.length; i++ )
                {
                    // The stored value is the index as text, so reordering LOG_LEVELS would change
                    // what each saved number means.
                    logLevelValues.add( new LocalizedKey( String.valueOf( i ), translate( privileges, LOG_LEVELS[i] ) ) );
                }
                addSelectTo( configPropertySet, ErrorHandlerServerPlugin.KEY_LOGLEVEL, privileges, logLevelValues );
                break;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> validationMsgs,
                          @Nonnull ArrayList<ConfigConditionAction> conditionsToSet, @Nonnull ConfigStructureSettings privileges )
    {
        // A null category validates this section too, not only a request naming the error-handler
        // category.
        if( category == null || category.equals( "category.errorhandler" ) )
        {
            // parseBoolean yields false for null or any text other than "true" in any case, so an
            // unset flag skips all checks below.
            boolean active = Boolean.parseBoolean( privileges.getValue( ErrorHandlerServerPlugin.KEY_ACTIVATED ) );
            if( active )
            {
                ConfigValidator validator = new ConfigValidator( validationMsgs, privileges );
                validator.validateEmails( ErrorHandlerServerPlugin.KEY_TO );

                // A non-null result from check is taken as the error text for the exclusion list;
                // null means it passed.
                String excludeError = ExcludeList.check( privileges.getValue( ErrorHandlerServerPlugin.KEY_EXCLUDED ) );
                if( excludeError != null )
                {
                    // The message is tied to the exclusion property key, so it is reported against
                    // that field rather than the whole category.
                    validationMsgs.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, excludeError,
                                                                 ErrorHandlerServerPlugin.KEY_EXCLUDED ) );
                }
            }
        }
    }

}
