package com.inet.report.permissions;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Classes implementing this interface can transfer their user login data from and to a remote server or client.
 * 
 * 
 */
public interface RemoteWebUserInfo extends WebUserInfo {

	/**
	 * Requests the login data of the user.
	 * 
	 * @param request the request
	 * @param response the response
	 * @param connectionProperties the connection properties
	 * @param errorHandler RequestErrorHandler
	 */
	public void requestLoginData( HttpServletRequest request, HttpServletResponse response, Properties connectionProperties, RequestErrorHandler errorHandler );

	/**
	 * Called on the client side to transfer the login data.
	 *
	 * @param request the Request
	 * @param response the Response
	 * @return true, if the user will be redirected
	 */
	public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response );

}
