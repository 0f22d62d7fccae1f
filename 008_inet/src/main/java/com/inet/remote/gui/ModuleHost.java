package com.inet.remote.gui;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.ConfigManagerWindow;
import com.inet.remote.gui.modules.error.ErrorModule;
import com.inet.remote.gui.modules.login.LoginModule;
import com.inet.remote.gui.modules.logout.LogoutModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.remote.gui.modules.start.StartModule;
import com.inet.report.SystemPermissions;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.Permission;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import nextapp.echo2.app.ApplicationInstance;

/**
 * The entry point for the behavior of all module instances.<br>
 * <br>
 * A module is a page in the Remote Interface. Each module has a unique name and
 * a path and the ModuleHost defines a map with access by path.<br>
 * <br>
 * The main task of a module manager is thus showing a requested module page. To
 * do this we have to check reachability and visibility. The user will only see
 * modules for that s/he has the permission.
 */
public class ModuleHost {

	/**
	 * The registered modules, the path of a module is the key in this map
	 */
	private AbstractMap modules = new HashMap();

    /** Language resource */
    private MessageBundle resources;

	/**
	 * Creates a new Manager
	 */
	public ModuleHost() {
        ApplicationInstance application = ApplicationInstance.getActive();
        resources = new MessageBundle( application == null ? Locale.getDefault() : application.getLocale(), "com.inet.remote.gui.i18n.LanguageResources" );

        // registration of the default modules
        registerModule( new ErrorModule() );
        registerModule( new LoginModule() );
        registerModule( new LogoutModule() );
        registerModule( new StartModule() );
        registerModule( new ConfigManagerWindow() );
        registerModule( new RepositoryBrowserModule() );
    }

	/**
	 * Register the module only if the path is unique
	 * 
	 * @param module The module to register
	 * @throws IllegalArgumentException if the module or its path is null, if
	 *             the path or the module is already registered or if the path
	 *             does not start with '/'
	 */
	public final void registerModule( Module module ) throws IllegalArgumentException {
		String key = module == null ? null : module.getPath();
		if( module == null || key == null ) {
			throw new IllegalArgumentException( resources.getText( "manager.error.nullNotAllowed" ) );
		}
		if( modules.containsKey( key ) ) {
			throw new IllegalArgumentException( resources.getFormatted( "manager.error.pathAlreadyRegistered", key ) );
		}
		if( modules.containsValue( module ) ) {
			throw new IllegalArgumentException( resources.getFormatted( "manager.error.nameAlreadyRegistered", module.getName() ) );
		}
        if( !key.startsWith( "/" ) ) {
            throw new IllegalArgumentException( resources.getText( "manager.error.pathMustStartWithSlash" ) );
        }
        modules.put( key, module );
	}

	/**
	 * Returns a list of all module instances that are not hidden.<br>
	 * <br>
	 * If the parameter onlyAllowed is true only those modules that the current
	 * user is allowed to see are returned.
	 * 
	 * @param onlyAllowed Shows only the allowed module for the current user
	 * @return the list of modules
	 */
	public ArrayList getModules( boolean onlyAllowed ) {
		ArrayList list = new ArrayList();
		Iterator it = modules.values().iterator();
		while( it.hasNext() ) {
			Module module = (Module)it.next();
			if( module.isHidden() ) {
				continue;
			}
			if( !onlyAllowed || isAllowed( module ) ) {
				list.add( module );
			}
		}
		return list;
	}

	/**
	 * Returns a list of the paths of the currently allowed modules that are
	 * not hidden.<br>
	 * <br>
	 * The list ordered by module name.
	 * 
	 * @return the list of paths
	 */
	public ArrayList getModuleNames() {
		ArrayList list = new ArrayList();
		Comparator nameComparator = new Comparator() {
			public int compareModules( Module o1, Module o2 ) {
				return o1.getName().compareTo( o2.getName() );
			}
			@Override
			public int compare( Object o1, Object o2 ) {
				return compareModules( (Module)o1, (Module)o2 );
			}
		};
		TreeSet allowedModules = new TreeSet( nameComparator );
		allowedModules.addAll( modules.values() );
		Iterator it = allowedModules.iterator();
		while( it.hasNext() ) {
			Module module = (Module)it.next();
			if( module.isHidden() ) {
				continue;
			}
			if( isAllowed( module ) ) {
				list.add( module.getPath() );
			}
		}
		return list;
	}

	/**
	 * Anonymous user without any roles, used if there is no session user
	 */
	private static WebUserInfo anonymousUser = new WebUserInfo() {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isWebUserInRole( String role ) {
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getWebUserName() {
			return null;
		}
	};

	/**
	 * Calculate permission for current user.
	 * 
	 * @param module the module with permission config
	 * @return true if allowed
	 */
	protected boolean isAllowed( Module module ) {
		if( module == null ) {
			return false;
		}
		Permission permission = module.getPermission();
		if( permission == null ) {
			return true;
        }
        WebUserInfo sessionWebUserInfo = RemoteWebUserInfo.getSessionWebUserInfo();
        if( sessionWebUserInfo == null ) {
            sessionWebUserInfo = anonymousUser;
        }
        return SystemPermissions.isPermitted( sessionWebUserInfo, permission );
	}

	/**
	 * Returns the module instance for a given path
	 * 
	 * @param path the path for the requested module
	 * @return the module instance or null, if there is no such module
	 */
	public Module getModule( String path ) {
		return (Module)modules.get( path );
	}

	/**
	 * Display the ErrorModule instance with the given Throwable as error message
	 * 
	 * @param error The cause for the error
	 */
	public void showError( Throwable error ) {
		Module errorModule = getModule( "/error" );
		if( errorModule != null ) {
			ApplicationInstance application = ApplicationInstance.getActive();
			application.setContextProperty( "errormessage", error );
			application.getDefaultWindow().setContent( errorModule.createContent( this ) );
		}
	}

	/**
	 * Shows the content of the page corresponding to the requested path. If
	 * only one module is not hidden and the path is not the error, login or
	 * logout page, then this module is shown.<br>
	 * <br>
	 * Use this method to show the requested page (e.g. specified by the path in
	 * the location bar or a link).<br>
	 * <br>
	 * If the given path is invalid or if the current user hasn't enough
	 * permission the error page is shown.
	 * 
	 * @param path The path to the module to show
	 */
	public void navigate( String path ) {
		ApplicationInstance application = ApplicationInstance.getActive();

		// do login, if not authentificated
        LoginRedirector redirectHelper = new LoginRedirector( this );
		if( !redirectHelper.isAuthenticated( application ) ) {
			// Store the incoming path for later redirection than
			// show the login page
			application.setContextProperty( "redirectPath", path );
            redirectHelper.showLogin();
			return;
		} else {
			// If the user is logged we will may use it later
			Object redirectPath = application.getContextProperty( "redirectPath" );
			if( redirectPath != null ) {
				application.setContextProperty( "redirectPath", null );
				path = redirectPath.toString();
			}
		}

		ArrayList allowedModules = getModules( false );
        ArrayList visibleModules = getModules( true );

		Module module;
		if( allowedModules != null && allowedModules.size() == 1 && !path.equals( "/error" ) && !path.equals( "/login" ) && !path.equals( "/logout" ) ) {
			// forwarding to the unique module
			module = (Module)allowedModules.get( 0 );
		} else {
			// using the module that is referenced by path
			module = getModule( path );
		}

		// path is valid?
		if( module == null ) {
			showError( new IllegalArgumentException( resources.getFormatted( "manager.error.moduleNotFound", path ) ) );
		} else {
            if( module.getPath().equals( "/start" ) && visibleModules.size() == 1 ) {
                module = (Module)visibleModules.get( 0 );
            }
			// navigation is allowed?
			if( !isAllowed( module ) ) {
				showError( new IllegalArgumentException( resources.getFormatted( "manager.error.moduleNotAllowed", path ) ) );
			} else {
				application.getDefaultWindow().setContent( module.createContent( this ) );
			}
		}
	}

}
