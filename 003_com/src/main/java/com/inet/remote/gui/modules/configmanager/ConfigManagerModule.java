/*
 * Provides the web configuration-manager module: its descriptor methods supply the localized name,
 * description, icon, path and required permission, and createContent builds the page. The page
 * switches between two views that share one content pane and one toolbar grid. buildContent shows
 * a split pane that lists configurations in a ConfigListPanel, and showConfigEditor, called from
 * that panel, replaces it with a CategorySelectPane for one configuration. createContent must run
 * before either builder, because both clear and refill the contentPane and configGrid fields it
 * creates. A refresh request re-runs buildContent for the list's selected configuration, but only
 * while the list view is showing.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.ModuleAccess;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.GuiModule;
import com.inet.remote.gui.helper.HelpSupport;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.template.TemplateLayout;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.swing.StartCM;
import com.inet.report.permissions.PermissionDefinition;

import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SplitPane;

/**
 * Display and edit configurations.
 * <p>
 * This module creates a general UI, where the user can select all available configurations and edit them
 * which the {@link ConfigListPanel}.
 */
public class ConfigManagerModule implements GuiModule {

    /**
     * Root pane of the module; both views replace its children rather than creating a new pane, so
     * the layout keeps pointing at the same object.
     */
    private ContentPane contentPane;

    /**
     * Toolbar grid handed to the layout; it is cleared on every view switch and refilled either
     * with the help entry or, in the editor, by CategorySelectPane.
     */
    private Grid configGrid;

    private MessageBundle messages;

    /**
     * Panel of the list view, or null while the editor is shown, which makes refresh requests skip
     * rebuilding.
     */
    private ConfigListPanel configList;

    /**
     * Constructor
     */
    public ConfigManagerModule() {
        ApplicationInstance appInstance = ApplicationInstance.getActive();
        // Falls back to the JVM default locale when no Echo2 application instance is active, so
        // the module can also be constructed outside a request.
        Locale locale = appInstance == null ? Locale.getDefault() : appInstance.getLocale();
        messages = new MessageBundle(locale, "com.inet.report.config.i18n.LanguageResources");

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return messages.getMsg("config_select.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconPath() {
        return "/com/inet/remote/gui/template/images/mod_configmanager.gif";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return messages.getMsg("global.configuration");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath() {
        return "/configmanager";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternal() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PermissionDefinition getPermission() {
        return PermissionDefinition.MODULE_CONFIGURATIONMANAGER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentPane createContent(ModuleAccess access) {
        ApplicationInstance appInstance = ApplicationInstance.getActive();

        // Subclassed to intercept the refresh property; any other input goes to the normal
        // ContentPane handling.
        contentPane = new ContentPane() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void processInput(String propertyName, Object newValue) {
                if ("module_refresh_requested".equals(propertyName)) {
                    // A suppressed refresh is dropped entirely rather than passed on to the
                    // superclass.
                    if (ModuleAccess.isRefreshSuppressed(ConfigManagerModule.this)) {
                        return;
                    }
                    if (configList != null) {
                        // rebuild the content for the configuration of the list
                        Configuration configuration = configList.getSelectedConfiguration();
                        buildContent(configuration);
                    }
                } else {
                    super.processInput(propertyName, newValue);
                }
            }

        };

        // Must exist before buildContent below, which clears and fills this grid.
        configGrid = new Grid();

        ConfigurationManager manager = ConfigurationManager.getInstance();
        // The first list view preselects the configuration the manager reports as current.
        buildContent(manager.getCurrent());

        // Assumes the active application instance is a RemoteApplication; both view builders also
        // fetch this same layout from its template manager to update the title.
        TemplateLayout c = ((RemoteApplication)appInstance).getTemplateManager().getLayout();
        c.setMaximized(true);
        c.setContent(contentPane);
        c.setToolbar(configGrid);
        c.setTitle(messages.getMsg("config_select.frametitle"), messages.getMsg("config_select.frametitle"), this);

        return c;
    }

    /**
     * Show the content for the give configruation.
     * 
     * @see ConfigListPanel
     * @see CategorySelectPane
     * @param config the configuration
     */
    protected void buildContent(Configuration config) {
        // Clearing both containers first keeps repeated calls, e.g. after each refresh or save,
        // from stacking views on top of each other.
        contentPane.removeAll();
        configGrid.removeAll();

        HelpSupport.addHelp(configGrid, StartCM.class, "ConfigurationManagerGui");

        SplitPane splitPane = new SplitPane(5);
        splitPane.setStyleName("configmanager.subtitle");
        contentPane.add(splitPane);

        ContentPane configSelectPane = new ContentPane();
        configSelectPane.setStyleName("configmanager.subtitle");
        splitPane.add(configSelectPane);

        Column column = new Column();
        configSelectPane.add(column);
        Label label = new Label(messages.getMsg("config_select.title"));
        label.setStyleName("heading2");
        column.add(label);

        label = new Label(messages.getMsg("config_select.subtitle"));
        column.add(label);

        // Each rebuild creates a fresh panel bound back to this module; it replaces any earlier
        // panel and re-enables refreshes after the editor nulled the field.
        configList = new ConfigListPanel(this, messages, config);
        splitPane.add(configList);

        ApplicationInstance appInstance = ApplicationInstance.getActive();
        TemplateLayout layout = ((RemoteApplication)appInstance).getTemplateManager().getLayout();
        // Resets the title to the plain frame title, dropping any scope/name caption that
        // showConfigEditor set.
        layout.setTitle(messages.getMsg("config_select.frametitle"), messages.getMsg("config_select.frametitle"), this);

    }

    /**
     * Method used from inside the {@link ConfigListPanel}.
     * It shows the content of the given configuration
     * in the category select panel create when the method is entered.
     * 
     * @param config the given configuration
     */
    protected void showConfigEditor(Configuration config) {

        // Cleared first so a refresh request arriving while the editor is open is ignored instead
        // of replacing the editor with the list.
        configList = null;

        contentPane.removeAll();
        configGrid.removeAll();

        SplitPane splitPane = new SplitPane(5);
        splitPane.setStyleName("configmanager.subtitle");
        contentPane.add(splitPane);

        ContentPane menuPane = new ContentPane();
        menuPane.setStyleName("configmanager.subtitle");
        splitPane.add(menuPane);

        // The category pane receives the still empty menu pane and the toolbar grid and fills both
        // itself.
        CategorySelectPane categoryPane = new CategorySelectPane(this, messages, menuPane, configGrid, config);
        splitPane.add(categoryPane);

        int scope = config.getScope();
        String caption = "";
        // Prefixes the caption with the localized scope name for scopes 1, 2 and 4; any other
        // scope gets no prefix. Example: scope 2 and name Default give the user-scope text, a
        // slash, then Default.
        switch (scope) {
            case 1:
                caption += messages.getMsg("config_select.system") + "/";
                break;
            case 2:
                caption += messages.getMsg("config_select.user") + "/";
                break;
            case 4:
                caption += messages.getMsg("config_select.temp") + "/";
                break;
            default:
                break;
        }
        caption += config.getName();

        ApplicationInstance appInstance = ApplicationInstance.getActive();
        TemplateLayout layout = ((RemoteApplication)appInstance).getTemplateManager().getLayout();

        // mark the active configuration
        if (ConfigurationManager.getInstance().getCurrent().equals(config)) {
            // Appended after the name with one space, so an active user configuration reads as
            // scope text, slash, name, then the marker.
            caption += " " + messages.getMsg("config_select.activeConf");
        }

        // The frame title stays fixed while the second argument carries the scope/name caption
        // built above.
        layout.setTitle(messages.getMsg("config_select.frametitle"), caption, this);
    }

}
