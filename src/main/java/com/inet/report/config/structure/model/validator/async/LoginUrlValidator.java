package com.inet.report.config.structure.model.validator.async;

import com.inet.authentication.AuthenticationProvider;
import com.inet.plugin.ServerPluginManager;
import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.util.ConfigUtils;
import com.inet.report.i18n.Msg;

import java.util.List;

/**
 * A {@link ConfigValidator} to check if the URL of the login page for form and redirect based logins can be reached
 * and if the page seems valid.
 *
 */
public class LoginUrlValidator implements ConfigValidator<String> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String check(ConfigProperty<String> prop) {
        // Only the provider whose name equals the configured login type is asked; if none matches
        // or it needs no URL, the value is accepted.
        String value = prop.getValue();
        // simply ask the set login provider
        String loginType = ConfigUtils.findProperty(prop.getParentCategory(), ConfigKey.PERMISSION_LOGINTYPE).getValueAsString();
        // The raw cast is required because the plugin manager returns an untyped list.
        for (AuthenticationProvider authenticationProvider : (List<AuthenticationProvider>) (List) ServerPluginManager.getInstance().get(AuthenticationProvider.class)) {
            if (authenticationProvider.name().equals(loginType)) {
                if (authenticationProvider.needsUrl()) {
                    return authenticationProvider.checkUrl(value, Msg.getThreadLocale());
                }
                break;
            }
        }
        return null;
    }

}
