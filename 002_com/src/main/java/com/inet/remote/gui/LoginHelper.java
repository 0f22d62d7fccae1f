package com.inet.remote.gui;

import com.inet.report.permissions.WebUserInfo;

import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;

/**
 * A helper class that show the login screen.
 */
public class LoginHelper {

    /**
     * The current module manager.
     */
    private ModuleManager moduleManager;

    /**
     * Creates a new login helper.
     * @param moduleManager the current or active module manager
     */
    public LoginHelper(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    /**
     * Display the login content.
     */
    public void showLoginModule() {
        // The login screen is looked up by path; a missing module is reported instead of changing
        // the window.
        IModule loginModule = moduleManager.getModule("/login");
        if (loginModule == null) {
            moduleManager.printException(new MissingModuleException("/login"));
        } else {
            ApplicationInstance.getActive().getDefaultWindow().setContent(loginModule.getContent(moduleManager));
        }
    }

    /**
     * @return true it the current session have a user logged in.
     */
    public boolean isLoggedIn(ApplicationInstance active) {
        // Without an HTTP session there can be no logged-in user, so this returns false.
        Object user = null;
        HttpSession session = SessionHelper.getSession(active);
        if (session != null) {
            user = session.getAttribute("WebUserInfo");
        }
        // instanceof also yields false when the attribute is absent.
        return (user instanceof WebUserInfo);
    }

}
