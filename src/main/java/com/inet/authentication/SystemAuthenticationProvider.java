package com.inet.authentication;

/**
 * Marker for a provider of the system login. All system providers share one "system" entry with a login type.
 */
public interface SystemAuthenticationProvider extends AuthenticationProvider
{
}
