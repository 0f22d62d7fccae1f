package com.inet.remote.gui;

import com.inet.remote.gui.access.AccessDeniedModule;
import com.inet.remote.gui.access.LoginModule;
import com.inet.remote.gui.access.LogoutModule;
import com.inet.remote.gui.access.ModuleSelectionModule;
import com.inet.remote.gui.access.ReportErrorModule;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.modules.datasource.DataSourceModule;
import com.inet.remote.gui.modules.error.ErrorModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.report.BaseUtils;
import com.inet.report.SystemPermissionChecker;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;

import java.io.Serializable;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.webcontainer.command.BrowserRedirectCommand;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * This manager holds all registered modules.
 */
@SuppressWarnings("serial")
public class ModuleManager implements Serializable {

    private AbstractMap<String, IModule> modulesByPath = new HashMap<String, IModule>();

    private MessageBundle messages;

    private Locale locale;

    /**
     * create a new manager that hold the modules for the web pages.
     *
     * @param container The module container to use
     */
    public ModuleManager(RemoteModuleContainer container) {
        // create the inner modules for this project
        registerModule(new ErrorModule());
        // Registration order matters only in that a later module with a path or instance already
        // used throws and stops the constructor.
        registerModule(new ReportErrorModule());
        registerModule(new AccessDeniedModule());
        registerModule(new LoginModule());
        registerModule(new LogoutModule());
        registerModule(new ModuleSelectionModule(this));
        registerModule(new DataSourceModule());
        registerModule(new RepositoryBrowserModule());
        // Only the AdHoc module is optional; if it fails to load, the error is logged and the
        // manager is built without it.
        try {
            registerModule(new AdhocModule());
        } catch (Throwable t) {
            if (BaseUtils.isError()) {
                BaseUtils.error("Unable to start the AdHoc interface");
                BaseUtils.error(t);
            }
        }
        // Angular modules are registered before container modules, so a container module with the
        // same path is rejected.
        loadRemoteModules();
        if (container != null) {
            Set<RemoteModuleFactory> modules = container.getRemoteModules();
            if (modules.size() > 0) {
                for (RemoteModuleFactory module : modules) {
                    IModule remoteModule = module.getRemoteModule();
                    if (remoteModule != null) {
                        registerModule(remoteModule);
                    }
                }
            }
        }
        // Called last so every registered module gets the locale; it also creates the message
        // bundle that registerModule uses for its errors.
        setLocale(Locale.getDefault());
    }

    /**
     * Loads the angular modules.
     */
    private void loadRemoteModules() {
        try {
            ClassLoader loader = BaseUtils.getUpdateableClassLoader();
            Enumeration<URL> resources = loader.getResources("angular/module.properties");
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                Properties properties = new Properties();
                properties.load(url.openStream());
                String moduleClassName = properties.getProperty("moduleClassName");
                try {
                    // Each failing module is logged and skipped, so one broken module.properties
                    // does not block the others.
                    IModule module = (IModule)Class.forName(moduleClassName, true, loader).newInstance();
                    registerModule(module);
                } catch (Throwable th) {
                    if (BaseUtils.isError()) {
                        BaseUtils.error("Error in loading remote module '" + moduleClassName + "'");
                        BaseUtils.error(th);
                    }
                }
            }
        } catch (Exception e) {
            // A failure in finding or reading the resource lists ends the loading, but modules
            // already registered stay.
            BaseUtils.error(e);
        }
    }

    /**
     * register a new module with a different path.
     *
     * @param module to add to the manager.
     * @throws IllegalArgumentException if the module or its path is null, the path is already registered or the path does not begins with a slash.
     */
    public final void registerModule(IModule module) throws IllegalArgumentException {
        String path = module == null ? null : module.getPath();
        if (module == null || path == null) {
            // messages is still null before the first setLocale, so errors raised from inside the
            // constructor fail while the message is being built.
            throw new IllegalArgumentException(messages.getMsg("manager.error.nullNotAllowed"));
        } else if (modulesByPath.containsKey(path)) {
            throw new IllegalArgumentException(messages.getMsg("manager.error.pathAlreadyRegistered", path));
        } else if (modulesByPath.containsValue(module)) {
            throw new IllegalArgumentException(messages.getMsg("manager.error.nameAlreadyRegistered", module.getName()));
        } else if (!path.startsWith("/")) {
            throw new IllegalArgumentException(messages.getMsg("manager.error.pathMustStartWithSlash"));
        }
        modulesByPath.put(path, module);
    }

    /**
     * Removes a module from the manager.
     *
     * @param path The path of the module to unregister.
     * @throws IllegalArgumentException if the path is null
     */
    public void unregisterModule(String path) throws IllegalArgumentException {
        if (path == null) {
            throw new IllegalArgumentException(messages.getMsg("manager.error.nullNotAllowed"));
        } else {
            // Removing an unknown path is silently ignored.
            modulesByPath.remove(path);
        }
    }

    /**
     * Removes a module from the manager.
     *
     * @param module The instance of the module to remove.
     * @throws IllegalArgumentException if the module or its path is null or another module is registered at its path
     */
    public void unregisterModule(IModule module) throws IllegalArgumentException {
        String path = module == null ? null : module.getPath();
        if (path == null || module == null) {
            throw new IllegalArgumentException(messages.getMsg("manager.error.nullNotAllowed"));
        } else {
            IModule removed = modulesByPath.get(path);
            if (removed != null) {
                // This check stops an instance from removing a different module that now owns its
                // path.
                if (!removed.equals(module)) {
                    throw new IllegalArgumentException(messages.getMsg("manager.error.anotherModuleIsRegisteredAtPath"));
                }
                modulesByPath.remove(path);
            }
        }
    }

    /**
     * Get all modules that are not internal
     *
     * @param onlyForUser allow only the modules for the user.
     * @return the modules that are not internal
     */
    public ArrayList<IModule> getModules(boolean onlyForUser) {
        ArrayList<IModule> map = new ArrayList<IModule>();
        Iterator<IModule> iter = modulesByPath.values().iterator();
        while (iter.hasNext()) {
            IModule module = iter.next();
            if (module.isInternal()) {
                continue;
            }
            if (!onlyForUser || isModuleAllowed(module)) {
                map.add(module);
            }
        }
        return map;
    }

    /**
     * Get all the paths of the registered pages.
     *
     * @return all module paths
     */
    public ArrayList<String> getPaths() {
        ArrayList<String> map = new ArrayList<String>();
        TreeSet<IModule> list = new TreeSet<IModule>(new Comparator<IModule>() {

                @Override
                public int compare(IModule o1, IModule o2) {
                    // Modules with equal names count as duplicates in the TreeSet, so only one
                    // path per name is returned.
                    return o1.getName().compareTo(o2.getName());
                }
            });
        list.addAll(modulesByPath.values());
        Iterator<IModule> iter = list.iterator();
        while (iter.hasNext()) {
            IModule module = iter.next();
            if (module.isInternal()) {
                continue;
            }
            if (isModuleAllowed(module)) {
                map.add(module.getPath());
            }
        }
        return map;
    }

    /**
     * Check if the current user has permission for the module.
     *
     * @param module the module
     * @return true, if current user can show the page of the module
     */
    public boolean isModuleAllowed(IModule module) {
        if (module == null) {
            return false;
        }
        Permission required = module.getRequiredPermission();
        if (required == null) {
            return true;
        }
        WebUserInfo usr = WebUserInfoFactory.getSessionWebUserInfo();
        if (usr == null) {
            return false;
        }
        // System administrators pass every module check without SystemPermissionChecker.
        if (usr.isSystemAdministrator()) {
            return true;
        }
        return SystemPermissionChecker.checkAccess(usr, required);
    }

    /**
     * Get the module at the path. A trailing slash of the path is ignored.
     *
     * @param path the path to search for the module
     * @return the registered module or null, if no module is registered at the path
     */
    public IModule getModule(String path) {
        // A single "/" is kept, so the root path is not turned into an empty string.
        if (path != null && path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return modulesByPath.get(path);
    }

    /**
     * Show the error module and set the error as content property.
     *
     * @param error the error to show
     */
    public void printException(Throwable error) {
        IModule module = getModule(IModule.MODULE_ERROR);
        if (module != null) {
            ApplicationInstance app = ApplicationInstance.getActive();
            app.setContextProperty("errormessage", error);
            app.getDefaultWindow().setContent(module.getContent(ModuleManager.this));
        }
    }

    /**
     * Create the content page for the path. If the current user is not logged in currently it will be redirected to the login page.
     *
     * @param path the url relative to the servlet. if path is "/" or empty the start page will be shown.
     */
    public void createContent(String path) {
        ApplicationInstance app = ApplicationInstance.getActive();
        LoginHelper loginHelper = new LoginHelper(this);
        if (!loginHelper.isLoggedIn(app)) {
            try {
                // The requested path is kept so the branch below can resume it once the user has
                // logged in.
                app.setContextProperty("redirectPath", path);
                loginHelper.showLoginModule();
            } catch (Throwable t) {
                printException(t);
            }
        } else {
            // After login, a path saved before the login replaces the path that was requested.
            Object resPath = app.getContextProperty("redirectPath");
            if (resPath != null) {
                app.setContextProperty("redirectPath", null);
                path = resPath.toString();
            }
            if ("/".equals(path) || path.length() == 0) {
                path = IModule.MODULE_START;
            }
            IModule module = null;
            ArrayList<IModule> modules = getModules(false);
            ArrayList<IModule> allowedModules = getModules(true);
            // With only one non-internal module, every path except error, login and logout opens
            // that module.
            if (modules != null && modules.size() == 1
                && !path.equals(IModule.MODULE_ERROR)
                && !path.equals(IModule.MODULE_LOGIN)
                && !path.equals(IModule.MODULE_LOGOUT)) {
                module = modules.get(0);
            } else {
                module = getModule(path);
            }
            if (module != null) {
                // If the user may open just one module, the start page jumps straight to it.
                if (module.getPath().equals(IModule.MODULE_START) && allowedModules.size() == 1) {
                    module = allowedModules.get(0);
                }
                if (isModuleAllowed(module)) {
                    try {
                        // GWT modules are not rendered in Echo; the browser is redirected to the
                        // module path under the servlet URI.
                        if (module.getType() == IModule.TYPE.GWT) {
                            app.setContextProperty("redirectPath", null);
                            String modulePath = module.getPath();
                            String url = WebRenderServlet.getActiveConnection().getUserInstance().getServletUri();
                            if (url.endsWith("/")) {
                                url = url.substring(0, url.length() - 1);
                            }
                            // A servlet URI that already ends with the module path is trimmed, so
                            // it does not show up twice, as in ".../x/x".
                            if (url.endsWith(modulePath)) {
                                url = url.substring(0, url.length() - modulePath.length());
                            }
                            app.enqueueCommand(new BrowserRedirectCommand(url + modulePath));
                        } else {
                            ContentPane mainPane = module.getContent(ModuleManager.this);
                            if (mainPane != null) {
                                app.getDefaultWindow().setContent(mainPane);
                            }
                        }
                    } catch (Throwable t) {
                        printException(t);
                    }
                } else {
                    printException(new PermissionDeniedException(path));
                }
            } else {
                printException(new MissingModuleException(path));
            }
        }
    }

    /**
     * Check if this module is allowed and redirect to access denied otherwise.
     * <p>
     * Only useful when module is called by direct link.
     *
     * @param module the module to check
     * @return true if the page is redirected and new content is shown.
     */
    public static boolean checkForRedirectToAccessDenied(IModule module) {
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        boolean securityOn = false;
        if (configuration != null) {
            // The check only applies when systempermission.enabled is "true"; a missing
            // configuration counts as off.
            securityOn = Boolean.valueOf(configuration.get("systempermission.enabled", "false"));
        }
        if (securityOn) {
            // check the permission and see if push, or redirect is needed
            ApplicationInstance app = ApplicationInstance.getActive();
            if (app instanceof RemoteApplication) {
                ModuleManager mm = ((RemoteApplication)app).getModuleManager();
                if (!mm.isModuleAllowed(module)) {
                    HttpServletRequest actRequest = WebRenderServlet.getActiveConnection().getRequest();
                    String contextPath = actRequest.getContextPath();
                    // This removes the context path and then a fixed "/remote" prefix to get the
                    // module path that createContent expects.
                    String path = actRequest.getRequestURI().substring(contextPath.length()).substring("/remote".length());
                    // createContent finds the module is not allowed and shows the permission
                    // error.
                    mm.createContent(path);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Set the current locale, must be done after creating the instance, but can be done later by language changes.
     *
     * @param newLocale the locale to use, if null the default is taken
     */
    public void setLocale(Locale newLocale) {
        if (newLocale == null) {
            newLocale = Locale.getDefault();
        }
        // An unchanged locale is skipped, which avoids rebuilding the bundle and notifying every
        // module.
        if (!newLocale.equals(locale)) {
            locale = newLocale;
            messages = new MessageBundle(newLocale, "com.inet.remote.gui.i18n.LanguageResources");
            // update the modules
            Iterator<Map.Entry<String, IModule>> iter = modulesByPath.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, IModule> entry = iter.next();
                entry.getValue().setLocale(newLocale);
            }

        }
    }

    /**
     * Get the current Locale
     *
     * @return the current locale
     */
    public Locale getLocale() {
        return locale;
    }
}
