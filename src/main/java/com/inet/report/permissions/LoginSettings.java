package com.inet.report.permissions;

/**
 * Settings for the login within the browser.
 *
 */
public interface LoginSettings
{

	/**
	 * Get the authentication type
	 * 
	 * @return login type
	 */
	LoginType getLoginType();

	/**
	 * Get if all HTTPS certificates should be trusted
	 * 
	 * @return true, if all certificates should be trusted. Otherwise false
	 */
	boolean getTrustAllHttps();

	/**
	 * Get the URL for the login to an external application to perform the authentication
	 * 
	 * @return login URL
	 */
	String getLoginURL();

	/**
	 * Get if the authentication is activated
	 * 
	 * @return true, if the authentication is activated
	 */
	boolean isAuthenticationActivated();

	/**
	 * Kind of authentication
	 */
	public enum LoginType
	{
		/**
		 * Automatic selection of the login mechanism.
		 */
		automatic,
		/**
		 * External login URL set with the Login URL property.
		 */
		external,
		/**
		 * Windows authentication.
		 */
		windows,
		/**
		 * Internal form-based login.
		 */
		internal,
		/**
		 * The internal login screen is not used.
		 */
		master
	}

}
