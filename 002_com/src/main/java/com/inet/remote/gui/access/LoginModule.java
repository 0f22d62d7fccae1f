/*
 * Defines the internal module registered under "/login", which LoginHelper looks up to show the
 * login content. It has no description, no icons and no required permission.
 */
package com.inet.remote.gui.access;

import com.inet.remote.gui.BaseModule;
import com.inet.report.permissions.Permission;

import java.util.Locale;

/**
 * A module to login.
 */
public class LoginModule extends BaseModule {

    @Override
    public String getName() {
        return "Login";
    }

    @Override
    public String getPath() {
        return "/login";
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public String getBigIconUrl() {
        return null;
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    public Permission getRequiredPermission() {
        return null;
    }

    /**
     * Locale changes have no effect, because the module's name and path are fixed strings.
     */
    @Override
    public void setLocale(Locale locale) {

    }

}
