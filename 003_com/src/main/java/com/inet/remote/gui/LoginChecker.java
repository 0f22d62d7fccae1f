package com.inet.remote.gui;

import com.inet.report.permissions.WebUserInfo;

import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;

/**
 * Helper class to test the login status, or to show the content of the login module
 */
public class LoginChecker {

    private ModuleAccess moduleManager;

    /**
     * Create an new LoginChecker
     *
     * @param moduleManager the access point for modules
     */
    public LoginChecker(ModuleAccess moduleManager) {
        this.moduleManager = moduleManager;
    }

    /**
     * Redirect to the LoginModule
     */
    public void redirectToLogin()
    {
        // If no login module is registered, the error page is shown instead of the login page.
        GuiModule module = moduleManager.getModule(GuiModule.MODULE_LOGIN);
        if (module == null)
        {
            moduleManager.showError(new ModuleNotFoundException(GuiModule.MODULE_LOGIN));
        }
        else
        {
            nextapp.echo2.app.ApplicationInstance.getActive().getDefaultWindow().setContent(module.createContent(moduleManager));
        }
    }

    /**
     * Check if a WebUserInfo is set in the session
     *
     * @param applicationInstance the current application instances
     * @return true if a WebUserInfo is set in the session
     */
    public boolean isLoggedIn(ApplicationInstance applicationInstance) {
        HttpSession session = SessionUtil.getSession2(applicationInstance);
        Object userInfo;
        // With no session, the user counts as logged out; any attribute value that is not a
        // WebUserInfo also counts as logged out.
        userInfo = session != null ? session.getAttribute("WebUserInfo") : null;
        return userInfo instanceof WebUserInfo;
    }

}
