package com.inet.report.permissions;

import com.inet.remote.gui.access.LoginWebUserInfo;
import com.inet.report.util.EngineErrorPages;
import com.inet.report.util.RedirectUrls;
import com.inet.report.util.RequestProperties;
import com.inet.shared.servlet.ContextPathRequestWrapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is necessary to support authentication via a web login form. If
 * the user authentication succeeds, the web application asks this servlet to
 * load the requested page. Because the session of the login request is not the
 * same as the session of the ReportEngine this servlet is kind of proxy to
 * redirect the user after the login request to his original page.
 */
public class FormularLoginServlet extends HttpServlet {

	/**
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A missing RequestPage means the request did not come from the login form flow, so it is
		// rejected before any session or redirect work.
		String requestPage = request.getParameter("RequestPage");
		if (requestPage == null) {
			EngineErrorPages.showError(request, response, new ServletException("Do not call this URL directly."));
			return;
		}

		// transfer the login data (if the user authentication succeeds) to the
		// the session
		Object obj = request.getSession(true).getAttribute(PermissionUrlObject.WEB_USER_INFO);
		// Stays false when the session holds no RemoteWebUserInfo or the transfer fails; only then
		// is a LoginWebUserInfo accepted instead.
		boolean sessionFound = false;
		if (obj instanceof RemoteWebUserInfo) {
			RemoteWebUserInfo webUserInfo = (RemoteWebUserInfo)obj;
			sessionFound = webUserInfo.transferFormularLoginData(request, response);
		}

		// if not an absolute URL to the requested final page, then add the URL from the current URL.
		if (!requestPage.startsWith("http:") && !requestPage.startsWith("https:")) {
			// A relative page is resolved against this server's base URL, so the redirect always
			// stays on this server.
			requestPage = ContextPathRequestWrapper.getServerBaseUrl(request).append(requestPage).toString();
		} else if (!isServerUrl(request, requestPage)) {
			// Absolute URLs are accepted only when their host is this server, so the parameter
			// cannot redirect to another host.
			EngineErrorPages.showError(request, response, new ServletException("Invalid RequestPage parameter."));
			return;
		}

		// Without a usable user info object in the session the cookie was most likely not sent, so
		// redirecting would only repeat the login.
		if (!sessionFound && !(obj instanceof LoginWebUserInfo)) {
			EngineErrorPages.showError(request, response, new ServletException("Session lost. You need to enable cookies."));
		} else {
			response.sendRedirect(RedirectUrls.buildRedirectUrl(request, requestPage));
		}

	}

	/**
	 * Checks whether the given absolute URL points to the host of this server.
	 *
	 * @param request the current request
	 * @param page the absolute URL
	 * @return true if the host of the URL is the host of this server
	 */
	private static boolean isServerUrl(HttpServletRequest request, String page) {
		try {
			String host = new URI(page).getHost();
			// URLs without a host, such as "http:/x", are rejected rather than treated as local.
			if (host == null) {
				return false;
			}
			String serverHost = new URI(ContextPathRequestWrapper.getServerBaseUrl(request).toString()).getHost();
			// Both the configured base URL host and the host the client addressed are accepted,
			// compared without case.
			return host.equalsIgnoreCase(serverHost) || host.equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Remember the ServletConfig object for later usage
	 *
	 * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
	 */
	@Override
    public void init(ServletConfig conf) throws ServletException {
		super.init(conf);
		// The config is stored statically after super.init so other code can read servlet
		// parameters later.
		RequestProperties.setServletConfig(conf);
	}
}
