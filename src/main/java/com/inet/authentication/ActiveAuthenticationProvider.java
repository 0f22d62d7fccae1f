package com.inet.authentication;

/**
 * Marker for a provider that is always active and is not added by the configuration.
 */
public interface ActiveAuthenticationProvider extends AuthenticationProvider
{
}
