/*
 * Echo2 application instance whose init builds the single window, the module manager and the
 * session's template setup, then navigates to a pending path or the start module. Parameters of
 * the first request choose embedding, help, description and the template XML. The pending path is
 * used once and then cleared, and an IE8 user agent also gets a compatibility notice.
 */
package com.inet.remote.gui;

import com.inet.remote.gui.echo2.ServerDelay;
import com.inet.report.BaseUtils;

import java.util.Map;

import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Window;
import nextapp.echo2.webcontainer.ContainerContext;

/**
 * This is the starting point. All Modules where called by this class.
 *
 * @see ApplicationInstance
 */
public class RemoteApplication extends ApplicationInstance {

    private static final long serialVersionUID = -6359351787351382181L;

    private Window window;

    private TemplateSetup templateSetup;

    private ModuleAccess moduleManager;

    /**
     * Consumed by the first init and reset to null afterwards.
     */
    private String pendingPath = null;

    /**
     * Prepare the interface to start on a module and show after the login screen.
     *
     * @param pendingPath page to start, or null to start normal
     */
    public RemoteApplication(String pendingPath) {
        this.pendingPath = pendingPath;
    }

    @Override
    public Window init() {
        com.inet.remote.gui.i18n.MessageBundle messages = new com.inet.remote.gui.i18n.MessageBundle(
                                                                                                      ApplicationInstance.getActive().getLocale(),
                                                                                                      "com.inet.remote.gui.i18n.LanguageResources");
        ContainerContext context = (ContainerContext)getContextProperty(ContainerContext.CONTEXT_PROPERTY_NAME);
        String browserType = context.getClientProperties().getString("navigatorUserAgent");
        if (BaseUtils.isDebug()) {
            // Fetching the session here can create it, so debug logging starts the HTTP session
            // early.
            HttpSession session = SessionUtil.getSession2(ApplicationInstance.getActive());
            BaseUtils.debug("USERAGENT: " + "Remote Interface: " + browserType + "; SESSIONID: "
                    + (session != null ? session.getId() : "not created"));
        }
        context.setServerDelayMessage(new ServerDelay(messages.getMsg("gui.label.pleasewait")));

        // The window must exist before navigate, which puts module content into the default window
        // returned from this field.
        window = new Window();
        window.setTitle("Remote Interface");

        moduleManager = new ModuleAccess();

        String templatePath = null;
        Map<?, ?> parameterMap = context.getInitialRequestParameterMap();
        // embedded and showhelp default to false and showdescription to true; only an explicit
        // value, in any case, flips them, e.g. showdescription=FALSE disables descriptions.
        boolean embedded = hasParameterValue(parameterMap, "embedded", "true");
        boolean help = hasParameterValue(parameterMap, "showhelp", "true");
        boolean description = !hasParameterValue(parameterMap, "showdescription", "false");
        if (parameterMap.containsKey("template")) {
            Object o = parameterMap.get("template");
            if (o instanceof String[]) {
                String[] a = (String[])o;
                // The last non-empty value wins: template=a&template=b selects b, and template=
                // alone keeps the default.
                for (String s : a) {
                    if (s != null && s.length() > 0) {
                        templatePath = s;
                    }
                }
            }
        }

        // Created before navigation so that the style sheet it installs is active when module
        // content is built.
        templateSetup = new TemplateSetup(moduleManager, embedded, help, description, templatePath);
        moduleManager.navigate(pendingPath == null ? GuiModule.MODULE_START : pendingPath);
        pendingPath = null;

        // Runs after navigation because the notice window adds itself to the default window's
        // current content.
        if (browserType != null && browserType.matches(".*MSIE 8.*")) {
            new CompatibilityModeWindow(messages);
        }

        return window;
    }

    /**
     * True when the key maps to a String array holding the value, ignoring case; a missing key or
     * any other value type gives false.
     */
    private boolean hasParameterValue(Map<?, ?> parameterMap, String key, String value) {
        if (parameterMap.containsKey(key)) {
            Object o = parameterMap.get(key);
            if (o instanceof String[]) {
                String[] a = (String[])o;
                for (String s : a) {
                    if (s != null && value.equalsIgnoreCase(s)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * @return the moduleManager
     */
    public ModuleAccess getModuleManager() {
        return moduleManager;
    }

    public TemplateSetup getTemplateSetup() {
        return templateSetup;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Window getDefaultWindow() {
        return window;
    }

}
