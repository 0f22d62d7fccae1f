// Stand-in for the OAuth connection plugin ("oauth.connection", a host of OAuth providers that is not part of this
// build): only the provider name the data-source web app shows for URL_AUTH properties.
package com.inet.oauth.connection.api.provider;

/**
 * An OAuth provider that can authorize database connections.
 */
public interface OauthConnectionProvider {

    /**
     * Returns the name of the provider for the user.
     *
     * @return the display name
     */
    String getDisplayName();
}
