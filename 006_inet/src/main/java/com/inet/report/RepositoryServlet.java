/*
 * Serves the report repository over WebDAV through Milton. For each request it answers with a 404
 * error page when no repository is active. It creates and caches one HttpManager per context path,
 * reads the permission flags from the current configuration and builds the web user info. It then
 * asks for a login where permissions require one and checks the INTERFACE_REMOTEDESIGNER system
 * permission. Only after the repositories are synced with the configuration does it pass the
 * request to the manager. The request and response sit in thread locals while the manager runs, so
 * that its unauthorised callback can reach them, and the user info is destroyed on every exit
 * path.
 */
package com.inet.report;

import com.bradmcevoy.http.Auth;
import com.bradmcevoy.http.DefaultResponseHandler;
import com.bradmcevoy.http.HttpManager;
import com.bradmcevoy.http.MiltonServlet;
import com.bradmcevoy.http.PropFindHandler;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.Response;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.milton.ContextPathResourceFactory;
import com.inet.report.milton.RepositoryPropFindHandler;
import com.inet.report.milton.RepositoryResourceFactory;
import com.inet.report.permissions.LoginSettings;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.permission.DummyPermissionHolder;
import com.inet.report.servlet.ProxyHttpServletRequest;
import com.inet.report.util.HtmlPageWriter;
import com.inet.report.util.RequestProperties;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handle a request from the repository webdav interface.
 */
public class RepositoryServlet extends MiltonServlet
{

	/**
	 * Keyed by the context path plus "/repository"; the Hashtable together with the locked second
	 * lookup in service gives each path exactly one manager.
	 */
	private final static Hashtable<String, HttpManager> managers = new Hashtable<String, HttpManager>();

	/**
	 * Provide access to the HttpServletRequest for authentication
	 */
	private final static ThreadLocal<HttpServletRequest> requestHolder = new ThreadLocal<HttpServletRequest>();

	/**
	 * Provide access to the HttpServletResponse for authentication
	 */
	private final static ThreadLocal<HttpServletResponse> responseHolder = new ThreadLocal<HttpServletResponse>();

	public RepositoryServlet()
	{
		super();
	}

	/**
	 * The managers are built lazily in service, one per context path, rather than here.
	 */
	@Override
	public void init( ServletConfig config ) throws ServletException
	{
		// super.init is intentionally not called
	}

	@Override
	public void destroy()
	{
		// The active repository's indexer is stopped before the servlet is torn down.
		RepositoryManager rep = RepositoryManager.getInstance();
		if( rep != null && rep.getActiveRepository() != null )
		{
			rep.getActiveRepository().stopIndexer();
		}
		super.destroy();
	}

	@Override
	public void service( ServletRequest request, ServletResponse response ) throws ServletException, IOException
	{
		try
		{
			final HttpServletRequest servletRequest = (HttpServletRequest)request;
			final HttpServletResponse servletResponse = (HttpServletResponse)response;
			// Every later step uses this wrapper; the raw request is only cast.
			final HttpServletRequest fsr = new ProxyHttpServletRequest( servletRequest );

			RepositoryManager rep = RepositoryManager.getInstance();
			// no repository active?
			if( rep != null && rep.getActiveRepository() == null )
			{
				servletResponse.setStatus( 404 );
				// write a useful page
				try
				{
					// An IOException while writing the page is swallowed, and the 404 status
					// remains set.
					ServletOutputStream out = servletResponse.getOutputStream();
					ReportException reportException = ReportExceptionFactory.createReportException( ErrorCode.repositoryDisabled );
					Properties props = new Properties();
					RequestProperties.addRequestValues( fsr, props );
					HtmlPageWriter.sendEngineErrorPage( fsr, servletResponse, reportException, out, props );
				}
				catch( IOException ioe )
				{
					// ignore
				}
				return;
			}

			// A context path "/app" gives "/app/repository", which is both the cache key and the
			// prefix handed to ContextPathResourceFactory.
			final String requestPath = fsr.getContextPath() + "/repository";
			HttpManager manager = managers.get( requestPath );
			if( manager == null )
			{
				synchronized( managers )
				{
					// The lookup is repeated under the lock, so two threads that both missed the
					// first lookup cannot build two managers for the same path.
					manager = managers.get( requestPath );
					if( manager == null )
					{
						try
						{
							// Prepare milton
							RepositoryResourceFactory resourceFactory = new RepositoryResourceFactory();

							HttpManager m = new HttpManager( new ContextPathResourceFactory( requestPath, resourceFactory ),
									new DefaultResponseHandler( "1,2" ) {

										// This runs inside manager.process on the request thread,
										// so requestHolder and responseHolder hold the values set
										// just before that call.
										@Override
										public void respondUnauthorised( Resource resource, Response response, Request request )
										{
											// initialize the web user info for this request
											if( !WebUserInfoFactory.createWebUserInfo( requestHolder.get(), responseHolder.get(),
													new LoginSettings( ReportEnvironment.loginPolicy ) ) )
											{
												return;
											}
											// check for remote login
											WebUserInfo webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
											// Only an anonymous remote user is asked for login
											// data; a named user, or any other kind of user info,
											// gets 403.
											if( webUserInfo.getWebUserName() == null && webUserInfo instanceof RemoteWebUserInfo )
											{
												Properties props = new Properties();
												( (RemoteWebUserInfo)webUserInfo ).requestLoginData( requestHolder.get(),
														responseHolder.get(), props, null );
											}
											else
											{
												response.setStatus( Response.Status.SC_FORBIDDEN );
											}
										}

									} )
							{
								@Override
								protected PropFindHandler createPropFindHandler()
								{
									// Directory listings (PROPFIND) go through the
									// repository-specific handler.
									return new RepositoryPropFindHandler( this );
								}
							};

							manager = m;
							managers.put( requestPath, m );
						}
						catch( Throwable e )
						{
							BaseUtils.error( "Exception starting milton servlet" );
							// Nothing is cached when creation fails, so the next request for this
							// path tries again.
							throw new RuntimeException( e );
						}
					}
				}
			}

			// check the permissions per request, not per method
			ConfigurationManager configManager = ConfigurationManager.getInstance();
			// Both flags default to false, so with no current configuration no login is enforced;
			// configuration itself may then be null further down.
			boolean systemPermissionEnabled = false;
			boolean permissionsEnabled = false;

			Configuration configuration = configManager.getCurrent();
			if( configuration != null )
			{
				systemPermissionEnabled = Boolean.valueOf( configuration.get( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(),
						ConfigKey.SYSTEMPERMISSION_ENABLED.getDefault() ) );
				permissionsEnabled = Boolean.valueOf( configuration.get( ConfigKey.PERMISSION_ENABLED.getKey(),
						ConfigKey.PERMISSION_ENABLED.getDefault() ) );
			}
			// initialize webuserinfo
			if( !WebUserInfoFactory.createWebUserInfo( fsr, servletResponse, new LoginSettings( ReportEnvironment.loginPolicy ) ) )
			{
				// When creation fails the method returns without writing anything of its own.
				return;
			}
			WebUserInfo webUserInfo;
			if( permissionsEnabled || systemPermissionEnabled )
			{
				// enforce the user to be logged in
				webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
				// A user with a name, or an anonymous user whose info is not remote, goes on to
				// the permission check.
				if( webUserInfo.getWebUserName() == null )
				{
					if( webUserInfo instanceof RemoteWebUserInfo )
					{
						( (RemoteWebUserInfo)webUserInfo ).requestLoginData( fsr, servletResponse, new Properties(), null );
						return;
					}
				}
			}
			else
			{
				// The dummy user info is a fallback on this branch only.
				webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
				if( webUserInfo == null )
				{
					webUserInfo = DummyPermissionHolder.DUMMY_WEBUSERINFO;
				}
			}

			// only allowed with specified systempermission
			if( !SystemPermissionChecker.checkAccess( webUserInfo, Permission.INTERFACE_REMOTEDESIGNER ) )
			{
				// checkAccess lets everyone through while the checker's configuration has system
				// permissions disabled. With them enabled, the request is rejected unless the user
				// is a system administrator or a "*" user or role entry, the user name, or one of
				// the user's roles grants the permission.
				servletResponse.setStatus( 403 );
				byte[] b = "<h1>403 FORBIDDEN</h1>".getBytes();
				servletResponse.setContentType( "text/html" );
				servletResponse.setContentLength( b.length );
				servletResponse.getOutputStream().write( b );
				return;
			}

			// ensure that the repositories are up to date with the configuration
			if( rep != null )
			{
				// The same configuration that was read above is passed on, and it may be null.
				rep.checkRepositoriesChanged( configuration );
			}

			try
			{
				// Both values must be set before process, because respondUnauthorised reads them;
				// the finally block removes them so a reused thread does not keep this request.
				requestHolder.set( fsr );
				responseHolder.set( servletResponse );
				// set user in the milton request
				manager.process( new com.bradmcevoy.http.ServletRequest( fsr )
				{
					@Override
					public Auth getAuthorization()
					{
						WebUserInfo webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
						// Milton receives the user name as both name and password, and "anonym"
						// when there is no session user or it has no name.
						String name = "anonym";
						if( webUserInfo != null )
						{
							String n = webUserInfo.getWebUserName();
							if( n != null )
							{
								name = n;
							}
						}
						return new Auth( name, name );
					}
				}, new com.bradmcevoy.http.ServletResponse( servletResponse ) );

			}
			finally
			{
				requestHolder.remove();
				responseHolder.remove();
				// The flushes run even when process throws; the exception then propagates once
				// they are done.
				servletResponse.getOutputStream().flush();
				servletResponse.flushBuffer();
			}

		}
		finally
		{
			// This runs on every exit, including the 404, 403 and login returns, so no user info
			// is left behind for the thread.
			WebUserInfoFactory.destroyWebUserInfo();
		}

	}

}
