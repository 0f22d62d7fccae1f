// Stand-in for the OAuth connection plugin ("oauth.connection", a host of OAuth providers that is not part of this
// build): no provider is configured here, so every lookup refuses.
package com.inet.oauth.connection.api.token;

import com.inet.oauth.connection.api.provider.OauthConnectionProvider;

import java.util.Collections;
import java.util.List;

/**
 * Access to the configured OAuth providers.
 */
public class OauthAccessTokenManager {

    /**
     * Returns the ids of the configured providers.
     *
     * @return always empty: no OAuth host is available in this build
     */
    public static List<String> getConfiguredProviderIDs() {
        return Collections.emptyList();
    }

    /**
     * Returns the provider with the given id.
     *
     * @param providerID the id
     * @return always null: no OAuth host is available in this build
     */
    public static OauthConnectionProvider getProvider( String providerID ) {
        return null;
    }
}
