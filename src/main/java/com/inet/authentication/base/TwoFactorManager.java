package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An interface that is used by the base implementation of the login to validate the 2-factor authentication.
 */
@InternalApi
public interface TwoFactorManager {

	/**
	 * Check the access of a user based on the requests.
	 * @param user the user to check
	 * @param request the current request or null if no http access is available
	 * @param response the current response or null if no http access is available
	 * @return true if access is allowed
	 */
	boolean check( @Nonnull UserAccount user, @Nullable HttpServletRequest request, @Nullable HttpServletResponse response);

	/**
	 * @return true if two-factor authentication is enabled globally.
	 */
	boolean forceTwoFactor();

	/**
	 * @param account the user
	 * @return true if two-factor authentication is configured for the given user
	 */
	boolean hasTwoFactorSettings(@Nonnull UserAccount account);

}
