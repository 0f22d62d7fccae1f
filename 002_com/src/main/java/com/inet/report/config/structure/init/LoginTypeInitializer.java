package com.inet.report.config.structure.init;

import com.inet.lib.core.OS;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.LoginTypProperty;
import com.inet.report.config.structure.model.properties.SelectOption;
import com.inet.report.i18n.Msg;

/**
 * Initializer for {@link LoginTypProperty} and derivates.
 * 
 *
 */
public class LoginTypeInitializer extends PropertyInitializer
{

    /**
     * Populate options of {@link LoginTypProperty}.
     * 
     * @param property The property to fill.
     * @param configuration The configuration instance that contains the current configuration values.
     */
    public void populateLoginTypeOptions( LoginTypProperty property, Configuration configuration )
    {
        /*
         * add authentication types
         */
        property.addOption( new SelectOption<>( "automatic", "automatic" ) );
        property.addOption( new SelectOption<>( "external", "external" ) );
        property.addOption( new SelectOption<>( "ldap", "ldap" ) );
        // Windows and pam are mutually exclusive, so exactly one of them is offered, depending on
        // the host OS.
        if( OS.isWindows() )
        {
            property.addOption( new SelectOption<>( "windows", "windows" ) );
        }
        else
        {
            property.addOption( new SelectOption<>( "pam", "pam" ) );
        }
        // Internal is offered only when not running as a standalone server.
        if( !BaseUtils.IS_STANDALONE_SERVER )
        {
            property.addOption( new SelectOption<>( "internal", "internal" ) );
        }
        property.addOption( new SelectOption<>( "master", "master" ) );

        // Labels are translated after all options are added, so every option is covered, including
        // any already present before this call. The message key is the property key plus the
        // option's label key, e.g. "<key>.ldap".
        for( SelectOption option : property.getOptions() )
        {
            // set the translation for the option labels relative to authentication type option
            String key = property.getKey() + "." + option.getLabelKey();
            option.setLabel( MsgAdmin.getInstance().getMsg( key, Msg.getThreadLocale() ) );
        }
    }
    
    @Override
    public Class<LoginTypProperty> getType()
    {
        return LoginTypProperty.class;
    }

    @Override
    public void initializeProperty( ConfigProperty property, Configuration configuration )
    {
        // Throws ClassCastException if the property is not a LoginTypProperty.
        populateLoginTypeOptions( (LoginTypProperty) property, configuration );
    }
}
