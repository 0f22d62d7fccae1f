package com.inet.remote.gui;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.modules.configmanager.ConfigManagerModule;
import com.inet.remote.gui.modules.datasource.DataSourceNavigator;
import com.inet.remote.gui.modules.error.ErrorModule;
import com.inet.remote.gui.modules.login.LoginModule;
import com.inet.remote.gui.modules.logout.LogoutModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.remote.gui.modules.start.StartModule;
import com.inet.report.BaseUtils;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.PermissionChecker2;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * This is the access point for all registered modules
 *
 */
public class ModuleAccess implements Serializable {

    /**
     * Keyed by path; a path maps to at most one module and a module is held at most once.
     */
    private AbstractMap<String, GuiModule> modules = new HashMap<String, GuiModule>();

    private MessageBundle messages;

    /**
     * Creates a new module access. Register all standard modules to this instance
     */
    public ModuleAccess() {
        Locale locale;
        // Outside an Echo request there is no active instance, so the JVM default locale is used.
        ApplicationInstance appInstance = ApplicationInstance.getActive();
        if (appInstance == null) {
            locale = Locale.getDefault();
        } else {
            locale = appInstance.getLocale();
        }
        messages = new MessageBundle(locale, "com.inet.remote.gui.i18n.LanguageResources");

        registerModule(new ErrorModule());
        registerModule(new LoginModule());
        registerModule(new LogoutModule());
        registerModule(new StartModule());
        registerModule(new ConfigManagerModule());
        registerModule(new DataSourceNavigator());
        registerModule(new RepositoryBrowserModule());
        // AdHoc registration may fail, for example on a missing class, which is why Throwable is
        // caught; the interface then starts without it.
        try {
            registerModule(new AdhocModule());
        } catch (Throwable t) {
            if (BaseUtils.isError()) {
                BaseUtils.error("Unable to start the AdHoc interface");
                BaseUtils.error(t);
            }
        }
    }

    /**
     * Register a new module
     *
     * @param module {@link GuiModule} to register
     * @throws IllegalArgumentException if the same module or another module with the same path is already registered
     */
    public final void registerModule(GuiModule module) throws IllegalArgumentException {
        // The checks run in order: null, duplicate path, duplicate module, then the leading slash
        // rule, so the first failing rule picks the message.
        String path = (module == null) ? null : module.getPath();
        if ((module == null) || (path == null)) {
            throw new IllegalArgumentException(
                                                 this.messages.getMsg("manager.error.nullNotAllowed"));
        } else if (this.modules.containsKey(path)) {
            throw new IllegalArgumentException(this.messages.getMsg("manager.error.pathAlreadyRegistered", path));
        } else if (this.modules.containsValue(module)) {
            throw new IllegalArgumentException(this.messages.getMsg("manager.error.nameAlreadyRegistered",
                                                                     module.getName()));
        } else if (!path.startsWith("/")) {
            throw new IllegalArgumentException(this.messages.getMsg("manager.error.pathMustStartWithSlash"));
        } else {
            this.modules.put(path, module);
        }
    }

    /**
     * Remove a module which is registered at the path
     *
     * @param path of module to remove
     * @throws IllegalArgumentException if path is null
     */
    public void removeModuleAt(String path) throws IllegalArgumentException {
        if (path == null) {
            throw new IllegalArgumentException(this.messages.getMsg("manager.error.nullNotAllowed"));
        } else {
            // An unknown path is ignored without error.
            this.modules.remove(path);
        }
    }

    /**
     * Remove the module from the manager. If a different module is registered on that path an exception is thrown
     *
     * @param module to remove
     * @throws IllegalArgumentException if module is null or another module is registered at its path
     */
    public void removeModule(GuiModule module) throws IllegalArgumentException {
        String path = (module == null) ? null : module.getPath();
        if ((path == null) || (module == null)) {
            throw new IllegalArgumentException(this.messages.getMsg("manager.error.nullNotAllowed"));
        } else {
            GuiModule registered = this.modules.get(path);
            // A path with no registered module is ignored; only a different module at that path
            // throws.
            if (registered != null) {
                if (!registered.equals(module)) {
                    throw new IllegalArgumentException(this.messages.getMsg("manager.error.anotherModuleIsRegisteredAtPath"));
                } else {
                    this.modules.remove(path);
                }
            }
        }
    }

    /**
     * Return a list of all register {@link GuiModule}. If onlyPermitted is true only with user permitted modules will
     * be return.
     *
     * @param onlyPermitted if you need only permitted modules the user has access to
     * @return array on permitted modules
     */
    public ArrayList<GuiModule> getModules(boolean onlyPermitted) {
        ArrayList<GuiModule> ret = new ArrayList<GuiModule>();
        for (GuiModule module : this.modules.values()) {
            // Internal modules are never listed, even when onlyPermitted is false.
            if ((!module.isInternal()) && ((!onlyPermitted) || (isPermitted(module)))) {
                ret.add(module);
            }
        }

        return ret;
    }

    /**
     * Return a list of all register {@link GuiModule} paths. The user need the right to start the module.
     *
     * @return list on permitted modules
     */
    public ArrayList<String> getModulePaths() {
        ArrayList<String> ret = new ArrayList<String>();
        // Sorted by name so the paths come in a stable order; modules with equal names collapse
        // into one, and a null name throws.
        Comparator<GuiModule> comparator = new Comparator<GuiModule>() {
            @Override
            public int compare(GuiModule m1, GuiModule m2) {
                return m1.getName().compareTo(m2.getName());
            }
        };
        TreeSet<GuiModule> sorted = new TreeSet<GuiModule>(comparator);
        sorted.addAll(this.modules.values());
        for (GuiModule m : sorted) {
            if (!m.isInternal() && isPermitted(m)) {
                ret.add(m.getPath());
            }
        }

        return ret;
    }

    /**
     * Check if the module is permitted
     *
     * @param module to check
     * @return true if the user has the right to access the module
     */
    public boolean isPermitted(GuiModule module) {
        if (module == null) {
            return false;
        }
        PermissionDefinition permission = module.getPermission();
        // A module without a permission is open to everyone, including users who are not logged
        // in.
        if (permission == null) {
            return true;
        }
        WebUserInfo info = WebUserInfoFactory.getSessionWebUserInfo();
        if (info == null) {
            return false;
        }
        // System administrators pass every permission check.
        if (info.isSystemAdministrator()) {
            return true;
        }
        return PermissionChecker2.hasPermission(info, permission);
    }

    /**
     * Get the module for the path
     *
     * @param path key
     * @return a GuiModule or null if not found
     */
    public GuiModule getModule(String path) {
        // Strips one trailing slash, e.g. "/start/" becomes "/start"; "/" alone is kept.
        if (path != null && path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return this.modules.get(path);
    }

    /**
     * Set the error Module and the Exception the show
     *
     * @param error exception which occur
     */
    public void showError(Throwable error) {
        // Without a registered error module the error is silently dropped.
        GuiModule module = getModule(GuiModule.MODULE_ERROR);
        if (module != null) {
            ApplicationInstance window = ApplicationInstance.getActive();
            // The error module reads the throwable from this context property.
            window.setContextProperty("errormessage", error);
            window.getDefaultWindow().setContent(module.createContent(this));
        }

    }

    /**
     * Go to a page. If the user session is null, the LoginModuel is called and on success the path saved to
     * redirectPath.
     *
     * @param path to navigate
     */
    public void navigate(String path) {
        ApplicationInstance window = ApplicationInstance.getActive();
        LoginChecker loginChecker = new LoginChecker(this);
        // The requested path is stored, and after a later login the next navigate call replaces
        // its own path with it.
        if (!loginChecker.isLoggedIn(window)) {
            try {
                window.setContextProperty("redirectPath", path);
                loginChecker.redirectToLogin();
                return;
            } catch (Throwable error) {
                showError(error);
                return;
            }
        } else {
            Object redirectPath = window.getContextProperty("redirectPath");
            if (redirectPath != null) {
                // The stored path is consumed exactly once.
                window.setContextProperty("redirectPath", null);
                path = redirectPath.toString();
            }
        }

        GuiModule module = null;
        // Both lists leave out internal modules.
        ArrayList<GuiModule> modules = getModules(false);
        ArrayList<GuiModule> permittedModules = getModules(true);
        // With exactly one non-internal module, every path except error, login and logout opens
        // that module.
        if ((modules != null) && (modules.size() == 1) && (!path.equals(GuiModule.MODULE_ERROR))
            && (!path.equals(GuiModule.MODULE_LOGIN)) && (!path.equals(GuiModule.MODULE_LOGOUT))) {
            module = modules.get(0);
        } else {
            module = getModule(path);
        }
        if (module != null) {
            // When only one module is permitted, the start page jumps straight to it.
            if (module.getPath().equals(GuiModule.MODULE_START) && permittedModules.size() == 1) {
                module = permittedModules.get(0);
            }
            if (isPermitted(module)) {
                try {
                    window.getDefaultWindow().setContent(module.createContent(this));
                } catch (Throwable error) {
                    showError(error);
                }
            } else {
                // The exception carries the requested path, not the path of the module that was
                // picked.
                showError(new AccessDeniedException(path));
            }
        } else {
            showError(new ModuleNotFoundException(path));
        }
    }

    /**
     * Check if the user has the permission to show this module. If not the user is navigated to the requested path.
     *
     * @param module {@link GuiModule} which the user wants to see
     * @return true if the user is not permitted the module
     */
    public static boolean redirectIfNotPermitted(GuiModule module) {
        ConfigurationManager configManager = ConfigurationManager.getInstance();
        boolean systemPermission = false;
        Configuration configuration = configManager.getCurrent();
        if (configuration != null) {
            systemPermission = Boolean.valueOf(configuration.get("systempermission.enabled", "false"));
        }

        if (systemPermission) {
            ApplicationInstance appInstance = ApplicationInstance.getActive();
            if (appInstance instanceof RemoteApplication) {
                ModuleAccess moduleAccess = ((RemoteApplication)appInstance).getModuleManager();
                if (!moduleAccess.isPermitted(module)) {
                    Connection connection = WebRenderServlet.getActiveConnection();
                    HttpServletRequest httpRequest = connection.getRequest();
                    // Strips the context path and "/remote", e.g. "/ctx/remote/start" gives
                    // "/start"; the request URI must start with both.
                    moduleAccess.navigate(httpRequest.getRequestURI().substring(httpRequest.getContextPath().length())
                            .substring("/remote".length()));
                    return true;
                }
            }
        }
        return false;
    }
}
