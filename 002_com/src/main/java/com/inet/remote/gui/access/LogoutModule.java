/*
 * Defines the internal module registered under "/logout". Its only behavior is the
 * LogoutRequestHandler it registers in its constructor. It has no description, icons or required
 * permission, and it ignores locale changes.
 */
package com.inet.remote.gui.access;

import com.inet.remote.gui.BaseModule;
import com.inet.report.permissions.Permission;

import java.util.Locale;

/**
 * A module to logout.
 * 
 */
public class LogoutModule extends BaseModule {

    public LogoutModule() {
        // The handler is registered at construction, so every LogoutModule instance serves the
        // logout request.
        addRequestHandler(new LogoutRequestHandler());
    }

    @Override
    public String getName() {
        return "Logout";
    }

    @Override
    public String getPath() {
        return "/logout";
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

    @Override
    public void setLocale(Locale locale) {
    }

}
