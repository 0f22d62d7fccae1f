/*
 * Sets up the Echo2 application for a session. init reads the client's user agent and the initial
 * request parameters, installs a localized "please wait" delay message and creates the main
 * window. It turns the embedded, showhelp, showdescription and template parameters into a
 * RemoteTemplateState and asks the module manager to create content for the start path. For
 * Internet Explorer 8 to 12 user agents it also opens the compatibility-mode notice. mainWindow is
 * assigned only in init, so getDefaultWindow returns null until init has run.
 */
package com.inet.remote.gui;

import com.inet.remote.gui.echo2.ServerDelay;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.BaseUtils;

import java.util.Map;

import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Window;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.ClientProperties;

public class RemoteApplication extends ApplicationInstance {

    private Window mainWindow;

    private ModuleManager moduleManager;

    private RemoteTemplateState templateState;

    /**
     * Holds the path to show first. init uses it once, falls back to "/start" when it is null, and
     * then resets it to null.
     */
    private String startPath = null;

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public RemoteApplication(String startPath, ModuleManager moduleManager) {
        super();
        this.startPath = startPath;
        this.moduleManager = moduleManager;
    }

    @Override
    public Window init() {
        MessageBundle bundle = new MessageBundle(ApplicationInstance.getActive().getLocale(),
                "com.inet.remote.gui.i18n.LanguageResources");
        ContainerContext containerContext = (ContainerContext)getContextProperty(ContainerContext.CONTEXT_PROPERTY_NAME);
        ClientProperties clientProperties = containerContext.getClientProperties();
        String userAgent = clientProperties.getString("navigatorUserAgent");
        if (BaseUtils.isDebug()) {
            HttpSession httpSession = SessionHelper.getSession(ApplicationInstance.getActive());
            BaseUtils.debug("USERAGENT: Remote Interface: " + userAgent + "; SESSIONID: "
                    + (httpSession != null ? httpSession.getId() : "not created"));
        }
        // The delay message text comes from the same bundle, and therefore the same locale, as the
        // compatibility notice.
        containerContext.setServerDelayMessage(new ServerDelay(bundle.getMsg("gui.label.pleasewait")));

        mainWindow = new Window();
        mainWindow.setTitle("Remote Interface");
        String templateStyle = null;

        Map<?, ?> params = containerContext.getInitialRequestParameterMap();

        boolean embedded = hasParameterValue(params, "embedded", "true");
        boolean showHelp = hasParameterValue(params, "showhelp", "true");
        // showdescription defaults to true, and only an explicit "false" in any case turns it off.
        // embedded and showhelp default to false and need an explicit "true".
        boolean showDescription = !hasParameterValue(params, "showdescription", "false");

        if (params.containsKey("template")) {
            Object o = params.get("template");
            if (o instanceof String[]) {
                // When the parameter is repeated, the last non-empty value wins:
                // template=a&template=b selects "b".
                for (String style : (String[])o) {
                    if (style != null && style.length() > 0) {
                        templateStyle = style;
                    }
                }
            }
        }
        // The RemoteTemplateState constructor installs the style sheet on the active application,
        // so it runs before the start content is created.
        templateState = new RemoteTemplateState(moduleManager, embedded, showHelp, showDescription, templateStyle);

        if (startPath == null) {
            startPath = "/start";
        }
        moduleManager.createContent(startPath);
        // The stored path is cleared once it has been used.
        startPath = null;

        //show a warning window for the Compatibility Mode
        if (userAgent != null && userAgent.matches(".*MSIE (8|9|10|11|12).*")) {
            // The instance is not kept, because its constructor attaches and shows itself.
            new CompatibilityModeWindow(bundle);
        }

        return mainWindow;
    }

    /**
     * Returns true if any non-null value of the parameter equals the given value, ignoring case,
     * so embedded=TRUE counts as true. A missing parameter or a value that is not a String[] gives
     * false.
     */
    private boolean hasParameterValue(Map<?, ?> params, String paramName, String value) {
        if (params.containsKey(paramName)) {
            Object o = params.get(paramName);
            if (o instanceof String[]) {
                for (String eachEmbedded : (String[])o) {
                    if (eachEmbedded != null) {
                        if (value.equalsIgnoreCase(eachEmbedded)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return the templateState
     */
    public RemoteTemplateState getTemplateState() {
        return templateState;
    }

    /**
     * @see nextapp.echo2.app.ApplicationInstance#getDefaultWindow()
     */
    @Override
    public Window getDefaultWindow() {
        return mainWindow;
    }

}
