package com.inet.report.permissions;

import javax.annotation.Nonnull;

/**
 * Provider of a WebUserInfo.
 */
public interface WebUserInfoProvider {

	/**
	 * Provide access to the server side implementation of the WebUserInfo.
	 * 
	 * @return the WebUserInfo
	 */
	@Nonnull
	WebUserInfo getWebUserInfo( );

}
