package com.inet.report.permissions;

/**
 * Common login properties for internal and external login
 */
public interface LoginSettings {
	public enum LoginType {automatic, external, windows, pam, internal, ldap, master};

	/**
	 * Is authentication the reports of the report engine activated?
	 * 
	 * @return if authentication is activated <code>true</code> else
	 *         <code>false</code>
	 */
	boolean isAuthenticationActivated();

	/**
	 * Get the URL to the external login
	 * 
	 * @return an URL
	 */
	String getLoginURL();

	/**
	 * Returns true if all HTTPS certificates should be trusted.
	 * 
	 * @return true if all HTTPS certificates should be trusted
	 */
	boolean getTrustAllHttps();

	/**
	 * Get the login type
	 * 
	 * @return the login type
	 */
	LoginType getLoginType();
	
	/**
	 * Whether a delay is applied after a login; see RemoteWebUserInfo.LOGIN_DELAY.
	 */
	boolean isLoginDelay();
}
