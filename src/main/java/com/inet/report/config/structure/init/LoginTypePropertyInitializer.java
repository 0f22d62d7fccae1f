/*
 * Builds the login type choices. An "automatic" option comes first, then one option per
 * authentication provider found by the plugin manager. Providers are ordered by ascending
 * priority, and each is labelled with its display name.
 */
package com.inet.report.config.structure.init;

import com.inet.authentication.AuthenticationProvider;
import com.inet.config.Configuration;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.config.structure.model.properties.LoginTypProperty;
import com.inet.report.config.structure.model.properties.SelectOption;
import com.inet.report.i18n.Msg;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * PropertyInitializer for login types
 */
public class LoginTypePropertyInitializer extends PropertyInitializer<LoginTypProperty> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void initializeProperty( LoginTypProperty property, Configuration config )
    {
        List<AuthenticationProvider> providers = ServerPluginManager.getInstance().get( AuthenticationProvider.class );
        // This sorts the list returned by the plugin manager in place. Integer.compare keeps large
        // priorities from overflowing the way a subtraction would.
        Collections.sort( providers, new Comparator<AuthenticationProvider>() {

            @Override
            public int compare( AuthenticationProvider o1, AuthenticationProvider o2 )
            {
                return Integer.compare( o1.getPriority(), o2.getPriority() );
            }
        } );
        Locale loc = Msg.getThreadLocale();
        SelectOption<String> automatic = new SelectOption<>("automatic", "automatic");
        try
        {
            // The label is localized with the current thread's locale, not the configuration's.
            ResourceBundle resourceBundle = ResourceBundle.getBundle("com.inet.authentication.i18n.Authentication", loc);
            automatic.setLabel( resourceBundle.getString( "automatic" ) );
        }
        catch( MissingResourceException e )
        {
            // Either a missing bundle or a missing key leaves the plain text "automatic" as the
            // label.
            automatic.setLabel( "automatic" );
        }
        property.addOption( automatic );
        // Because automatic was added first, provider options follow it in priority order.
        for( AuthenticationProvider p : providers ) {
            SelectOption<String> option = new SelectOption<>( p.name(), p.name() );
            // The provider's name is both option arguments; only the label comes from
            // getDisplayName, called with null.
            option.setLabel( p.getDisplayName( null ) );
            property.addOption( option );
        }
    }

    @Override
    public Class<LoginTypProperty> getType()
    {
        return LoginTypProperty.class;
    }

}
