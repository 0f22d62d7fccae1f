/*
 * Reaches the theme plugin's ThemeService through reflection, because that class lives in the
 * plugin's own class loader. The constructor loads the service class and its nested served-state
 * enum from that loader, builds one service instance from the app key and bootstrap flag, and
 * looks up four methods once. Each public method then invokes one of those methods on the shared
 * instance. serveCorporateTheme chains them: it checks whether theming is configured for the
 * request, serves the theme, and turns the returned enum constant into a boolean or a
 * default-theme fallback.
 */
package com.inet.theme;

import com.inet.annotations.InternalApi;
import com.inet.plugin.ServerPluginManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gives access to the server side of the theme plugin. The theme service is loaded by the class loader of the theme plugin,
 * so this access is done via reflection.
 */
@Deprecated
@InternalApi
public class ReflectionThemeService
{
    private Object themeService;

    private Method isThemeingConfiguredMethod;

    private Method listAvailableThemesMethod;

    private Method defaultColorsMethod;

    private Method serveCorporateThemeMethod;

    private Class themeServedStateClass;

    protected ReflectionThemeService(String appKey, boolean includeBootstrap) throws Throwable
    {
        ClassLoader themeClassLoader = getThemeClassloader();
        Class themeServiceClass = themeClassLoader.loadClass("com.inet.shared.plugins.theme.server.ThemeService");
        // The enum type is not visible to this code, so it is kept as a raw Class and its
        // constants are resolved by name later.
        themeServedStateClass = themeClassLoader.loadClass("com.inet.shared.plugins.theme.server.ThemeService$THEMESERVEDSTATE");
        themeService = themeServiceClass.getConstructor(String.class, boolean.class).newInstance(appKey, includeBootstrap);
        isThemeingConfiguredMethod = themeServiceClass.getMethod("isThemeingConfigured", HttpServletRequest.class);
        listAvailableThemesMethod = themeServiceClass.getMethod("listAvailableThemes");
        defaultColorsMethod = themeServiceClass.getMethod("getDefaultColors");
        serveCorporateThemeMethod = themeServiceClass.getMethod("serveCorporateTheme", HttpServletRequest.class, HttpServletResponse.class);
    }

    protected static ClassLoader getThemeClassloader()
    {
        return ServerPluginManager.getInstance().getPluginDescription("theme").getClassLoader();
    }

    public boolean isThemeingActive(HttpServletRequest request) throws Throwable
    {
        return (Boolean)isThemeingConfiguredMethod.invoke(themeService, request);
    }

    public ArrayList<String> listAvailableThemes() throws Throwable
    {
        return (ArrayList)listAvailableThemesMethod.invoke(themeService);
    }

    public HashMap<String, String> getDefaultColors() throws Throwable
    {
        return (HashMap)defaultColorsMethod.invoke(themeService);
    }

    public boolean serveCorporateTheme(HttpServletRequest request, HttpServletResponse response) throws Throwable
    {
        if (isThemeingActive(request))
        {
            // call serveCorporateTheme of the theme plugin
            Object servedState = serveCorporateThemeMethod.invoke(themeService, request, response);
            // Enum.valueOf looks the constant up by name in the plugin's enum, and throws
            // IllegalArgumentException if no constant has that name.
            if (servedState.equals(Enum.valueOf(themeServedStateClass, "error")))
            {
                return serveDefaultTheme(response);
            }
            if (servedState.equals(Enum.valueOf(themeServedStateClass, "notheme")))
            {
                return false;
            }
            // Any state other than "error" or "notheme" counts as served.
            return true;
        }
        return false;
    }

    protected boolean serveDefaultTheme(HttpServletResponse response) throws Throwable
    {
        // In this class the fallback always throws, so an "error" state ends serveCorporateTheme
        // with UnsupportedOperationException unless a subclass overrides this method.
        throw new UnsupportedOperationException();
    }
}
